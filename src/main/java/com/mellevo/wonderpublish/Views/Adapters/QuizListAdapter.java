/*
 * Shows each WonderQuiz in the platform's simple_list_item_1 row and passes taps on a row to the
 * OnQuizClickListener.
 */
package com.mellevo.wonderpublish.Views.Adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.android.wslibrary.models.WonderQuiz;

import java.util.List;

/**
 * A plain list of quizzes by name; a tap hands the quiz to the listener.
 */
public class QuizListAdapter extends RecyclerView.Adapter<QuizListAdapter.ViewHolder> {
    private Context mContext;
    private List<WonderQuiz> quizList;
    /**
     * May be null; taps are then ignored.
     */
    private OnQuizClickListener listener;

    public interface OnQuizClickListener {
        void onQuizClicked(WonderQuiz quiz);
    }

    public QuizListAdapter(Context context, List<WonderQuiz> quizList, OnQuizClickListener listener) {
        this.mContext = context;
        this.quizList = quizList;
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        // A null list shows as empty.
        return quizList == null ? 0 : quizList.size();
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        final WonderQuiz quiz = quizList.get(position);
        // A quiz without a name shows its quiz type instead.
        holder.quizNameTxt.setText(quiz.getQuizName() != null ? quiz.getQuizName() : quiz.getQuizType());
        // The listener is set again on every bind, so a recycled row reports the quiz it now
        // shows, held in the final local.
        holder.itemView.setOnClickListener(v -> {
            if (listener != null) {
                listener.onQuizClicked(quiz);
            }
        });
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(mContext).inflate(android.R.layout.simple_list_item_1, parent, false);
        return new ViewHolder(v);
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        TextView quizNameTxt;

        public ViewHolder(View v) {
            super(v);
            // android.R.id.text1 is the single TextView in simple_list_item_1.
            quizNameTxt = v.findViewById(android.R.id.text1);
        }
    }
}
