/*
 * Shows search results as a grid of store books. The results are copied out of a model the
 * application keeps in its secondary slot, so they must be placed there before this screen opens.
 * The purchased ids from the intent, if any, go to the adapter. A tap on a cell opens that book's
 * store details by id.
 */
package com.mellevo.wonderpublish.Views.Activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.wslibrary.models.BookListResult;
import com.android.wslibrary.models.WonderBook;
import com.mellevo.winners.R;
import com.mellevo.wonderpublish.Utils.RecyclerItemClickListener;
import com.mellevo.wonderpublish.Views.Adapters.WAShopRecyclerAdapter;
import com.mellevo.wonderpublish.WonderPublishApplication;

import java.util.ArrayList;
import java.util.List;

/**
 * The books a search found. The home screen leaves them in the application's secondary slot and
 * passes the query ("query", shown as the title), the screen type ("screenType") and the user's
 * purchased book ids ("purchaseBookIds", shown as "Purchased"). A book opens its details.
 */
public class SearchActivity extends BaseActivity {

    /**
     * This copy is the list given to the adapter, and the tap handler indexes the same list, so a
     * position maps to the same book in both.
     */
    private List<WonderBook> books;

    @Override
    protected int getLayoutResource() {
        return R.layout.activity_search;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Toolbar toolbar = findViewById(R.id.searchToolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            String query = getIntent().getStringExtra("query");
            getSupportActionBar().setTitle(query != null ? query : "Search");
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        books = new ArrayList<>();
        // A missing model or book list leaves the list empty, which shows the empty-result text
        // instead of the grid.
        BookListResult model = WonderPublishApplication.getInstance().getModelForSlot(WonderPublishApplication.secondarySlot);
        if (model != null && model.getBooks() != null) {
            books.addAll(model.getBooks());
        }
        List<String> purchasedBookIds = getIntent().getStringArrayListExtra("purchaseBookIds");

        RecyclerView resultView = findViewById(R.id.searchResultRecyclerView);
        TextView emptyTxt = findViewById(R.id.searchEmptyTxt);
        // Three columns on tablets and two otherwise, chosen by the isTablet boolean resource.
        resultView.setLayoutManager(new GridLayoutManager(this, getResources().getBoolean(R.bool.isTablet) ? 3 : 2));
        WAShopRecyclerAdapter adapter = new WAShopRecyclerAdapter(this, books);
        if (purchasedBookIds != null) {
            adapter.setPurchasedBookIds(purchasedBookIds);
        }
        resultView.setAdapter(adapter);
        emptyTxt.setVisibility(books.isEmpty() ? View.VISIBLE : View.GONE);

        resultView.addOnItemTouchListener(new RecyclerItemClickListener(this, (view, position) -> {
            // Positions outside the list are ignored, so a tap that reports no valid row opens
            // nothing.
            if (position >= 0 && position < books.size()) {
                Intent intent = new Intent(SearchActivity.this, ShopBookDetailsActivity.class);
                // Only the id is passed; the details screen loads everything else itself.
                intent.putExtra("bookId", books.get(position).getID());
                startActivity(intent);
            }
        }));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
