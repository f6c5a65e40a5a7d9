/*
 * Reads leaderboard entries straight from a JSONArray by position. Each object fills the rank,
 * name and score text and a round profile photo loaded with Glide. The row's background color
 * marks the signed-in user's entry.
 */
package com.mellevo.wonderpublish.Views.Adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.android.wslibrary.api.EndpointRegistry;
import com.bumptech.glide.Glide;
import com.mellevo.winners.R;

import de.hdodenhof.circleimageview.CircleImageView;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The leaderboard of a test, one row per entry of testRanks (rank, name, score, and the user's id
 * and photo file). The signed-in user's own row, matched by userId, is highlighted.
 */
public class RankAdapter extends RecyclerView.Adapter<RankAdapter.ViewHolder> {
    private Context mContext;
    private JSONArray rankArray;
    private String userId;

    public RankAdapter(Context context, JSONArray rankArray, String userId) {
        this.mContext = context;
        this.rankArray = rankArray;
        this.userId = userId;
    }

    @Override
    public int getItemCount() {
        // A null array shows as an empty board.
        return rankArray == null ? 0 : rankArray.length();
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        JSONObject rankData = rankArray.optJSONObject(position);
        if (rankData == null) {
            return;
        }
        String rank = rankData.optString("rank");
        // optString yields "" for a missing rank, so the row falls back to its one-based position:
        // an entry at position 0 without a rank shows "1".
        holder.rankTxt.setText(rank.isEmpty() ? String.valueOf(position + 1) : rank);
        holder.nameTxt.setText(rankData.optString("name"));
        holder.scoreTxt.setText(rankData.optString("score"));

        String profilePic = rankData.optString("profilePic");
        // The literal text "null" also means no photo; both cases set the default account icon
        // directly.
        if (!profilePic.isEmpty() && !profilePic.equalsIgnoreCase("null")) {
            // The photo is fetched from the showProfileImage endpoint by the entry's userId and
            // file name, with the placeholder icon shown until it loads.
            String imageUrl = EndpointRegistry.hostUrlA + "funlearn/showProfileImage?id="
                    + rankData.optString("userId") + "&fileName=" + profilePic + "&type=user&imgType=passport";
            Glide.with(mContext).load(imageUrl).placeholder(R.drawable.ic_user_account_disabled).into(holder.userImageView);
        } else {
            holder.userImageView.setImageResource(R.drawable.ic_user_account_disabled);
        }

        // The match ignores case, and a null or empty signed-in id never matches, so then no row
        // is highlighted.
        boolean isUser = userId != null && !userId.isEmpty() && userId.equalsIgnoreCase(rankData.optString("userId"));
        // Both colors are set explicitly because a recycled row may still carry the highlight of
        // the user's own entry.
        holder.itemView.setBackgroundColor(isUser
                ? ContextCompat.getColor(mContext, R.color.colorPrimaryDark)
                : ContextCompat.getColor(mContext, R.color.white));
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(mContext).inflate(R.layout.rank_item_view, parent, false);
        return new ViewHolder(v);
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        TextView rankTxt;
        TextView nameTxt;
        TextView scoreTxt;
        CircleImageView userImageView;

        public ViewHolder(View v) {
            super(v);
            rankTxt = v.findViewById(R.id.rankItemTxt);
            nameTxt = v.findViewById(R.id.rankNameTxt);
            scoreTxt = v.findViewById(R.id.rankScoreTxt);
            userImageView = v.findViewById(R.id.rankUserImageView);
        }
    }
}
