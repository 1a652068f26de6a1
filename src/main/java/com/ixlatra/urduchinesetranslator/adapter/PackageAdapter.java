/*
 * Binds a list of WordRecord package entries to card rows made from item_container_package.
 * onCreateViewHolder passes the parent's context into each holder, and bind uses it both for Glide
 * and to format the word count string. The adapter keeps the caller's list by reference and binds
 * rows by position.
 */
package com.ixlatra.urduchinesetranslator.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.flaviofaria.kenburnsview.KenBurnsView;
import com.ixlatra.urduchinesetranslator.R;
import com.ixlatra.urduchinesetranslator.database.WordRecord;

import java.util.List;

/**
 * Shows lesson packages as cards with a cover image, name, formatted word count and rating.
 */
public class PackageAdapter extends RecyclerView.Adapter<PackageAdapter.PackageViewHolder> {

    static class PackageViewHolder extends RecyclerView.ViewHolder {
        private KenBurnsView coverImage;
        private TextView nameText;
        private TextView ratingText;
        /**
         * The parent's context, kept for Glide requests and string lookups during bind.
         */
        private Context context;
        private TextView wordCountText;

        PackageViewHolder(View itemView, Context context) {
            super(itemView);
            this.coverImage = (KenBurnsView) itemView.findViewById(R.id.kbvPackage);
            this.nameText = (TextView) itemView.findViewById(R.id.txtPackageName);
            this.wordCountText = (TextView) itemView.findViewById(R.id.txtWordCount);
            this.ratingText = (TextView) itemView.findViewById(R.id.txtStarRating);
            this.context = context;
        }

        /**
         * Reads the record's fields directly and sets every view again on each bind, so no value
         * from a reused row remains.
         */
        void bind(WordRecord item) {
            // The cover is loaded from the package's imageUrl field with a placeholder drawable.
            com.bumptech.glide.RequestBuilder<android.graphics.Bitmap> requestBuilder = com.bumptech.glide.Glide.with(this.context).asBitmap();
            requestBuilder.load(item.imageUrl);
            requestBuilder.placeholder(R.drawable.icn_imageunavailable).into(this.coverImage);

            this.nameText.setText(item.name);
            // The word count is filled into the learning_title_definition string; its format must
            // take that value.
            String wordCountLabel = String.format(this.context.getString(R.string.learning_title_definition), item.wordCount);
            this.wordCountText.setText(wordCountLabel);
            // The rating is shown exactly as String.valueOf renders it, with no rounding or
            // format.
            this.ratingText.setText(String.valueOf(item.rating));
        }
    }

    private List<WordRecord> packages;

    public PackageAdapter(List<WordRecord> packages) {
        this.packages = packages;
    }

    @Override
    public void onBindViewHolder(PackageViewHolder holder, int position) {
        holder.bind(this.packages.get(position));
    }

    @Override
    public PackageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new PackageViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_container_package, parent, false), parent.getContext());
    }

    @Override
    public int getItemCount() {
        // The list must not be null, since its size is read directly.
        return this.packages.size();
    }
}
