// Stand-in for the Xiaomi push SDK (com.xiaomi.channel.commonutils.logger), not the SDK itself.
package com.xiaomi.channel.commonutils.logger;

/**
 * Where the push SDK writes its log lines.
 */
public interface LoggerInterface {

    void setTag(String tag);

    void log(String content, Throwable t);

    void log(String content);
}
