/*
 * Shows the user's library books in a grid, with a popup menu per book, in either a normal mode or
 * a hidden-books mode. setBooks splits the given books using a comma-separated set of hidden IDs
 * kept in shared preferences. The search filter narrows that set by title, and binding reads from
 * the narrowed list. Menu actions toggle hiding or ask the fragment to delete or download, and a
 * tap either opens the chapter list in share mode or asks the fragment for details.
 */
package com.mellevo.wonderpublish.Views.Adapters;

import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.PopupMenu;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.android.wslibrary.prefs.PublishSharedPrefs;
import com.android.wslibrary.api.EndpointRegistry;
import com.android.wslibrary.models.WonderBook;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.mellevo.winners.R;
import com.mellevo.wonderpublish.Views.Activity.ChaptersListActivity;
import com.mellevo.wonderpublish.Views.Fragment.UserBooksFragment;
import com.mellevo.wonderpublish.WonderPublishApplication;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class LibraryBooksAdapter extends RecyclerView.Adapter<LibraryBooksAdapter.ViewHolder> implements Filterable {

    private static final String TAG = "LibraryBooksAdapter";
    private Context context;
    private TextView libraryBookTitle;
    private List<WonderBook> bookList;
    /**
     * Every book from the last setBooks call; it turns a displayed position into the index the
     * fragment callbacks expect.
     */
    private List<WonderBook> allBookList;
    private List<String> downloadedBookIds;
    private List<WonderBook> booksListFiltered;
    private List<String> notificationStrings;
    /**
     * Books currently displayed. It stays null until setBooks or a filter result sets it, and
     * getItemCount handles that by returning 0.
     */
    private List<WonderBook> searchBooksList;
    /**
     * Compared with the bound adapter position, not with a book ID; null when nothing is
     * downloading.
     */
    private Integer currentDownloadingBook;
    private UserBooksFragment fragment;
    private FirebaseAnalytics mFirebaseAnalytics;
    /**
     * When this equals "share", tapping a book opens the chapter list directly, and mParam2 is
     * passed along as the shared resource link.
     */
    private String mParam1;
    private String mParam2;
    /**
     * setPurchasedBookIds appends to this list; any book listed here has menu entry 3 hidden.
     */
    private List<String> purchasedBookIds;
    private boolean isHiddenList;
    /**
     * IDs the user has hidden, rebuilt from preferences on each read.
     */
    private HashSet<String> hiddenBookIds;
    PublishSharedPrefs sharedPreferences;

    public LibraryBooksAdapter(Context context, UserBooksFragment fragment, String mParam1,
                               String mParam2, List<String> downloadedBookIds,
                               List<String> notificationStrings, List<String> purchasedBookIds,
                               boolean isHiddenList) {
        this.context = context;
        this.fragment = fragment;
        this.downloadedBookIds = downloadedBookIds;
        this.notificationStrings = notificationStrings;
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);
        this.mParam1 = mParam1;
        this.mParam2 = mParam2;
        this.purchasedBookIds = purchasedBookIds;
        this.isHiddenList = isHiddenList;
        hiddenBookIds = new HashSet<>();
        sharedPreferences = PublishSharedPrefs.getInstance(context);
        // Loads the hidden set now so it exists before the first setBooks call.
        getHiddenBookIds();
    }

    private void getHiddenBookIds() {
        // Each call starts from an empty set. A stored value of "" yields no hidden books and
        // "12,40" yields {12, 40}; without preferences the set stays empty.
        hiddenBookIds = new HashSet<>();
        if (sharedPreferences != null) {
            String hiddenIds = sharedPreferences.getHiddenBooksIds();
            if (hiddenIds.equalsIgnoreCase("")) {
                if (hiddenBookIds != null) {
                    hiddenBookIds.clear();
                }
            } else {
                String hiddenBookIdsSplit[] = hiddenIds.split(",");
                hiddenBookIds.addAll(Arrays.asList(hiddenBookIdsSplit));
            }
        }
    }

    private void setHiddenBooksIds(String id) {
        // Reloads from preferences first so the toggle works on the stored state rather than on an
        // older copy.
        getHiddenBookIds();
        // Acts as a toggle: add returns false when the ID is already present, and the ID is then
        // removed instead.
        boolean check = hiddenBookIds.add(id);
        if (!check) {
            hiddenBookIds.remove(id);
        }
        StringBuilder hiddenIds = new StringBuilder();
        for (String s : hiddenBookIds) {
            hiddenIds.append(s).append(",");
        }
        // Strips the trailing comma, and the order follows HashSet iteration. Example: with
        // "12,40" stored, toggling "40" writes "12"; toggling "7" writes the stored IDs plus "7"
        // joined by commas; an empty set writes "".
        if (hiddenIds.length() > 0) {
            hiddenIds = new StringBuilder(hiddenIds.substring(0, hiddenIds.length() - 1));
        }
        sharedPreferences.setHiddenBooksIds(hiddenIds.toString());
    }

    private void setPurchasedBookIds(List<WonderBook> bookList) {
        if (bookList != null) {
            for (int i = 0; i < bookList.size(); i++) {
                try {
                    // The ISBN field is read as a JSON object with a "price" key. Text that is not
                    // JSON, or lacks the key, throws JSONException and that book is skipped.
                    JSONObject jsonObject = new JSONObject(bookList.get(i).getISBN());
                    String price = jsonObject.getString("price");
                    // A price of "0", "0.0", "null" or empty text counts as free; any other text,
                    // such as "199", marks the book as purchased.
                    if (price != null && !price.isEmpty() && !price.equalsIgnoreCase("null")
                            && !price.equalsIgnoreCase("0") && !price.equalsIgnoreCase("0.0")) {
                        purchasedBookIds.add(bookList.get(i).getID());
                    }

                    Log.v(TAG, " price: " + jsonObject.getString("price"));

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence charSequence) {
                // Runs on the Filter's worker thread. It searches bookList, so books outside the
                // current mode never match.
                String charSequenceString = charSequence.toString();
                List<WonderBook> resultList;
                // An empty query restores the whole current-mode list.
                if (charSequenceString.isEmpty()) {
                    resultList = bookList;
                } else {
                    List<WonderBook> filteredList = new ArrayList<>();
                    for (WonderBook wonderBook : bookList) {

                        // Case-insensitive substring match on the title, so "sci" matches "Science
                        // Book".
                        if (wonderBook.getTitle().toLowerCase().contains(charSequenceString.toLowerCase())) {
                            filteredList.add(wonderBook);
                        }
                    }

                    resultList = filteredList;
                }

                FilterResults filterResults = new FilterResults();
                filterResults.values = resultList;
                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
                // Runs on the main thread. The result becomes the displayed list, and the
                // empty-state view follows its size.
                booksListFiltered = (List<WonderBook>) filterResults.values;
                searchBooksList = booksListFiltered;
                if (booksListFiltered.size() == 0 && fragment != null) {
                    fragment.showNoBooksFound(true);
                } else if (fragment != null) {
                    fragment.showNoBooksFound(false);
                }
                notifyDataSetChanged();
            }
        };
    }

    @Override
    public int getItemCount() {
        try {
            // Each count call also updates the fragment's empty-state view.
            if (searchBooksList.size() == 0 && fragment != null) {
                fragment.showNoBooksFound(true);
            } else if (fragment != null) {
                fragment.showNoBooksFound(false);
            }
            return searchBooksList.size();
        } catch (Exception e) {
            e.printStackTrace();
            if (fragment != null) {
                fragment.showNoBooksFound(true);
            }
            return 0;
        }
    }

    public void setBooks(List<WonderBook> booksList, boolean isHiddenList, List<String> downloadedBooks) {
        allBookList = new ArrayList<>();
        bookList = new ArrayList<>();
        searchBooksList = new ArrayList<>();
        this.isHiddenList = isHiddenList;
        getHiddenBookIds();
        // Hidden mode keeps only books whose ID is in the hidden set, and normal mode keeps only
        // the others. bookList and searchBooksList are separate lists with the same items, so a
        // new setBooks call drops any active search.
        if (isHiddenList) {
            for (int i = 0; i < booksList.size(); i++) {
                if (hiddenBookIds.contains(booksList.get(i).getID())) {
                    bookList.add(booksList.get(i));
                    searchBooksList.add(booksList.get(i));
                }
            }
        } else {
            for (int i = 0; i < booksList.size(); i++) {
                if (!hiddenBookIds.contains(booksList.get(i).getID())) {
                    bookList.add(booksList.get(i));
                    searchBooksList.add(booksList.get(i));

                }
            }
        }
        downloadedBookIds = downloadedBooks;
        // Keeps the caller's full list, hidden and visible books alike, for index lookups and
        // price parsing.
        allBookList = booksList;
        setPurchasedBookIds(allBookList);
        notifyDataSetChanged();
    }

    public void setCurrentDownloadingBook(int bookId) {
        currentDownloadingBook = bookId;
    }

    public void stopDOwnloadingAnimation() {
        currentDownloadingBook = null;
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        // True when setCurrentDownloadingBook marked this position and stopDOwnloadingAnimation
        // has not cleared it since.
        boolean isLoading = currentDownloadingBook != null && currentDownloadingBook.equals(position);
        holder.mBookDetailsBtn.setTag("LibraryBookInfo");
        // The listener is set again on every bind so the handler uses the position this holder now
        // shows.
        holder.popup.setOnMenuItemClickListener(menuItem -> {

            if (menuItem.getItemId() == R.id.hide) {
                // The action follows the title set at the end of this method. Both titles toggle
                // the ID in preferences and take the book off screen, since it now belongs to the
                // other mode.
                if (String.valueOf(menuItem.getTitle()).equalsIgnoreCase("Hide")) {
                    setHiddenBooksIds(searchBooksList.get(position).getID());
                    bookList.remove(searchBooksList.remove(position));
                    notifyDataSetChanged();
                } else if (String.valueOf(menuItem.getTitle()).equalsIgnoreCase("Un-Hide")) {
                    setHiddenBooksIds(searchBooksList.get(position).getID());
                    bookList.remove(searchBooksList.remove(position));
                    notifyDataSetChanged();
                }
            } else if (menuItem.getItemId() == R.id.delete) {
                // Gives the fragment the book's index in allBookList, not its displayed position,
                // together with its ID.
                fragment.onMenuItemClicked(menuItem.getItemId(), allBookList.indexOf(searchBooksList.get(position)), searchBooksList.get(position).getID());

            } else if (menuItem.getItemId() == R.id.download) {

                // An already downloaded book gets a message, through the fragment's snackbar if it
                // has one and a toast otherwise. A book whose download is running opens the
                // progress dialog instead of starting again.
                if (downloadedBookIds.contains(searchBooksList.get(position).getID())) {
                    if (fragment.getCustomSnackBar() != null) {
                        fragment.getCustomSnackBar().showWithAction("This book is already downloaded.", "OK", -2, () -> fragment.getCustomSnackBar().dismiss());
                    } else {
                        Toast toast = Toast.makeText(context, "This book is already downloaded.", Toast.LENGTH_SHORT);
                        toast.show();
                    }
                } else if (!isLoading) {
                    fragment.onDownloadClicked(allBookList.indexOf(searchBooksList.get(position)), searchBooksList.get(position).getID());
                } else {
                    fragment.showProgressDialog();
                }
            }
            // Returning false reports the click as not consumed.
            return false;
        });

        // Menu entries are addressed by their index in edit_menu. Entry 3 is hidden for purchased
        // books, entry 2 is retitled by download state, and entry 4 carries Hide or Un-Hide.
        if (purchasedBookIds.contains(searchBooksList.get(position).getID())) {
            holder.popup.getMenu().getItem(3).setVisible(false);
        } else {
            holder.popup.getMenu().getItem(3).setVisible(true);
        }
        if (downloadedBookIds.contains(searchBooksList.get(position).getID())) {
            holder.popup.getMenu().getItem(2).setTitle("Downloaded");
        } else {
            holder.popup.getMenu().getItem(2).setTitle("Download");
        }
        holder.mBookName.setText(searchBooksList.get(position).getTitle());
        // The cover URL joins the books image endpoint with the file name and book ID as query
        // parameters.
        String imageLoc = EndpointRegistry.profileImageBooksUrl + "&fileName=" +
                searchBooksList.get(position).getDisplayImage() + "&id="
                + searchBooksList.get(position).getID();
        // Each notification string is parsed as JSON. One whose "bookId" equals this book's ID
        // shows the flag and stops the holder from being recycled, and entries that fail to parse
        // are logged and skipped.
        if (notificationStrings != null && !notificationStrings.isEmpty()) {
            for (int i = 0; i < notificationStrings.size(); i++) {
                try {
                    JSONObject object = new JSONObject(notificationStrings.get(i));
                    if (searchBooksList.get(position).getID().equals(object.getString("bookId"))) {
                        holder.notificationIconView.setVisibility(View.VISIBLE);
                        holder.setIsRecyclable(false);
                    }
                } catch (JSONException e) {
                    Log.e(TAG, "error while getting notification object", e);
                }
            }
        }
        // Covers are cached on disk in all forms and fall back to the placeholder while loading or
        // on failure.
        Glide.with(holder.mBookCover.getContext()).load(imageLoc).placeholder(R.drawable.book_cover_placeholder).error(R.drawable.book_cover_placeholder).transition(DrawableTransitionOptions.withCrossFade()).diskCacheStrategy(DiskCacheStrategy.ALL).into(holder.mBookCover);

        holder.libraryBookItemFrame.setOnClickListener(view -> {
            // Checks the captured position against the list's current size, since hiding can
            // shrink the list after binding.
            if (position <= searchBooksList.size() - 1) {

                WonderPublishApplication.loggingEnabled = false;

                // Share mode launches the chapter list with the book and, if present, the shared
                // link, then finishes the host activity.
                if (mParam1 != null && mParam1.equalsIgnoreCase("share")) {
                    Intent intent = new Intent(context, ChaptersListActivity.class);
                    if (mParam2 != null && !mParam2.isEmpty()) {
                        intent.putExtra("sharedResourceLink", this.mParam2);
                    }
                    intent.putExtra("library book", searchBooksList.get(position));
                    context.startActivity(intent);
                    fragment.getActivity().finish();

                } else {
                    // Otherwise the fragment loads details using the book's ID and its index in
                    // allBookList.
                    fragment.getBookDetailsById(searchBooksList.get(position).getID(), this.context, allBookList.indexOf(searchBooksList.get(position)));
                }
            }
        });

        // Both modes keep entry 4 visible and change only its title, and that title picks the
        // action taken in the menu handler.
        if (isHiddenList) {
            holder.popup.getMenu().getItem(4).setVisible(true);
            holder.popup.getMenu().getItem(4).setTitle("Un-Hide");
        } else {
            holder.popup.getMenu().getItem(4).setVisible(true);
            holder.popup.getMenu().getItem(4).setTitle("Hide");
        }

    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(context).inflate(R.layout.library_book_grid_view, parent, false);
        return new ViewHolder(v);
    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        TextView mBookName;
        ImageView mBookCover;
        ImageView mBookDetailsBtn;
        ImageView notificationIconView;
        CardView imageContainerCardView;
        PopupMenu popup;
        FrameLayout libraryBookItemFrame;

        public ViewHolder(View itemView) {
            super(itemView);

            mBookName = itemView.findViewById(R.id.booknametextlibrary);
            mBookCover = itemView.findViewById(R.id.bookcoverimagelibrary);
            mBookDetailsBtn = itemView.findViewById(R.id.showdetailsview);
            notificationIconView = itemView.findViewById(R.id.notification_flag);
            imageContainerCardView = itemView.findViewById(R.id.placeHolderCardView);
            // Each holder owns one popup, anchored on its details button and inflated once; the
            // button only shows it.
            popup = new PopupMenu(context, mBookDetailsBtn);
            mBookDetailsBtn.setOnClickListener(view -> popup.show());
            popup.inflate(R.menu.edit_menu);
            libraryBookItemFrame = itemView.findViewById(R.id.librarybookitemframe);
        }
    }
}
