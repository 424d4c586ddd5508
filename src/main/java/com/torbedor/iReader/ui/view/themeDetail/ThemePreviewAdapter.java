package com.torbedor.iReader.ui.view.themeDetail;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.List;

/**
 * One page of the gallery a preview image, 70% of the screen wide.
 */
public class ThemePreviewAdapter extends RecyclerView.Adapter<ThemePreviewAdapter.PreviewHolder> {

    private final Context context;
    private final List<Drawable> drawables;

    public ThemePreviewAdapter(Context context, List<Drawable> drawables) {
        this.context = context;
        this.drawables = drawables;
    }

    @Override
    public PreviewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        ImageView imageView = new ImageView(context);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        int width = (int) (context.getResources().getDisplayMetrics().widthPixels * 0.7f);
        RecyclerView.LayoutParams params = new RecyclerView.LayoutParams(width, ViewGroup.LayoutParams.MATCH_PARENT);
        int margin = (int) (8 * context.getResources().getDisplayMetrics().density);
        params.setMargins(margin, margin, margin, margin);
        imageView.setLayoutParams(params);
        return new PreviewHolder(imageView);
    }

    @Override
    public void onBindViewHolder(PreviewHolder holder, int position) {
        ((ImageView) holder.itemView).setImageDrawable(drawables.get(position));
    }

    @Override
    public int getItemCount() {
        return drawables == null ? 0 : drawables.size();
    }

    static class PreviewHolder extends RecyclerView.ViewHolder {
        PreviewHolder(ImageView itemView) {
            super(itemView);
        }
    }
}
