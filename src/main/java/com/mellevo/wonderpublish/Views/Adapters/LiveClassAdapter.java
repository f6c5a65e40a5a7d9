/*
 * Turns a list of books into rows of the live_class_book_item_view layout through data binding.
 * onCreateViewHolder inflates the binding and wraps it in a ViewHolder that keeps it, and
 * onBindViewHolder hands the book at that position to the binding and loads its cover into the
 * row's thumbnail with Glide. A null list shows zero rows instead of failing.
 */
package com.mellevo.wonderpublish.Views.Adapters;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.databinding.DataBindingUtil;
import androidx.recyclerview.widget.RecyclerView;

import com.android.wslibrary.api.EndpointRegistry;
import com.android.wslibrary.models.WonderBook;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.mellevo.winners.R;
import com.mellevo.wonderpublish.GlideApp;
import com.mellevo.wonderpublish.binding.BaseBookItemBinding;

import java.util.List;

/**
 * This class is responsible for mapping WonderBook items into UI elements.
 */
public class LiveClassAdapter extends RecyclerView.Adapter<LiveClassAdapter.ViewHolder> {

    /**
     * Kept as the same list object passed in; it may be null, which getItemCount reports as no
     * rows.
     */
    private List<WonderBook> liveClassesBookList;

    public LiveClassAdapter(List<WonderBook> wonderBooks) {
        this.liveClassesBookList = wonderBooks;
    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        BaseBookItemBinding binding;

        public ViewHolder(@NonNull BaseBookItemBinding binding) {
            super(binding.getRoot());
            this.binding = binding;
        }
    }

    @Override
    public int getItemCount() {
        return liveClassesBookList == null ? 0 : liveClassesBookList.size();
    }

    @Override
    public void onBindViewHolder(@NonNull LiveClassAdapter.ViewHolder holder, int position) {
        WonderBook wonderBook = liveClassesBookList.get(position);
        holder.binding.setVariable(2,wonderBook);

        // The cover URL is the profile image endpoint followed by the book's display image file
        // name and its id as query parameters.
        String url = EndpointRegistry.profileImageBooksUrl + "&fileName=" + wonderBook.getDisplayImage() + "&id=" + wonderBook.getID();
        GlideApp.with(holder.binding.videoLinkThumbnail.getContext())
               .load(url)
               .diskCacheStrategy(DiskCacheStrategy.ALL)
               .into(holder.binding.videoLinkThumbnail);


        // Applies the binding at once so a reused row does not show the previous book's values
        // until the next frame.
        holder.binding.executePendingBindings();

    }

    @NonNull
    @Override
    public LiveClassAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        BaseBookItemBinding binding = DataBindingUtil.inflate(inflater, R.layout.live_class_book_item_view, parent, false);
        return new LiveClassAdapter.ViewHolder(binding);
    }
}
