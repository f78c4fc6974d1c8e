/*
 * Shows a fixed grid of sticker images, four per row, and reports taps to a listener. A tapped
 * sticker passes its FaceInfo; the delete icon calls onEmojiDelete. The sticker list is built once
 * per fragment instance, decoding each drawable into a bitmap, and is reused whenever the view is
 * recreated. The adapter reads the fragment's list and listener fields directly.
 */
package com.fenlavik.qaapp.image.edit.face;

import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.fenlavik.qaapp.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 图片编辑 - 贴图面板：网格列出可用的贴图，点击一枚即交给监听器贴到图片上
 */
public class FaceFragment extends Fragment {

    private static final int SPAN_COUNT = 4;

    /** 贴图资源，顺序即面板中的顺序 */
    private static final int[] FACE_RES_IDS = {
            R.drawable.sticker_face_01, R.drawable.sticker_face_02, R.drawable.sticker_face_03,
            R.drawable.sticker_face_04, R.drawable.sticker_face_05, R.drawable.sticker_face_06,
            R.drawable.sticker_face_07, R.drawable.sticker_face_08
    };

    private OnFaceClickListener mListener;

    /**
     * Filled on the first onCreateView and kept for the fragment's lifetime.
     */
    private final List<FaceInfo> mFaceList = new ArrayList<>();

    public void setListener(OnFaceClickListener listener) {
        mListener = listener;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_face, container, false);

        // Without this guard, each recreation of the view would append another copy of every
        // sticker.
        if (mFaceList.isEmpty()) {
            for (int i = 0; i < FACE_RES_IDS.length; i++) {
                // Names are one-based: index 0 becomes "face_1".
                mFaceList.add(new FaceInfo("face_" + (i + 1), FACE_RES_IDS[i],
                        BitmapFactory.decodeResource(getResources(), FACE_RES_IDS[i])));
            }
        }

        RecyclerView faceRv = view.findViewById(R.id.face_rv);
        faceRv.setLayoutManager(new GridLayoutManager(requireContext(), SPAN_COUNT));
        faceRv.setAdapter(new FaceAdapter());

        ImageView deleteIv = view.findViewById(R.id.delete_iv);
        deleteIv.setOnClickListener(v -> {
            // Taps made before setListener are ignored.
            if (mListener != null) {
                mListener.onEmojiDelete();
            }
        });
        return view;
    }

    public interface OnFaceClickListener {

        void onEmojiClick(FaceInfo faceInfo);

        void onEmojiDelete();
    }

    private class FaceAdapter extends RecyclerView.Adapter<FaceHolder> {

        @NonNull
        @Override
        public FaceHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.holder_face, parent, false);
            return new FaceHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull FaceHolder holder, int position) {
            FaceInfo faceInfo = mFaceList.get(position);
            // The cell shows the drawable by resource ID; the decoded bitmap travels only inside
            // the FaceInfo passed to onEmojiClick.
            holder.mFaceIv.setImageResource(faceInfo.getResID());
            // The click handler reads mListener when the tap happens, so a listener set after
            // binding still receives it.
            holder.itemView.setOnClickListener(v -> {
                if (mListener != null) {
                    mListener.onEmojiClick(faceInfo);
                }
            });
        }

        @Override
        public int getItemCount() {
            return mFaceList.size();
        }
    }

    private static class FaceHolder extends RecyclerView.ViewHolder {

        private final ImageView mFaceIv;

        FaceHolder(@NonNull View itemView) {
            super(itemView);
            mFaceIv = itemView.findViewById(R.id.face_iv);
        }
    }
}
