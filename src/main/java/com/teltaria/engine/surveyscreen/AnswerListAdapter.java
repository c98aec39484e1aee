/*
 * Presents a list of Assessment items as RecyclerView rows, all inflated from one layout, with an
 * optional last row that shows footer text in placeholder styling. Every view holder gets the same
 * inner forwarding listener, which reads the outer clickListener only when a click happens, so
 * setClickListener can change or clear the target without rebinding rows. A holder tells a footer
 * row from an answer row by whether its bound answer is null. Until setAnswers is called, the
 * adapter reports zero items.
 */
package com.teltaria.engine.surveyscreen;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.teltaria.engine.widget.ThemedAnswerTextView;

import app.res.ColorIds;
import app.res.DrawableIds;
import app.res.LayoutIds;
import app.res.ResourceIds;

import java.util.List;

import survey.model.Assessment;

/**
 * Row styling depends on the answer's phase: Baseline answers get baseline colours and icon, and
 * every other phase gets the result look.
 */
public class AnswerListAdapter extends RecyclerView.Adapter<AnswerListAdapter.AnswerViewHolder> {

    public interface OnAnswerClickListener {
        void onFooterClick();
        void onAnswerClick(Assessment answer);
    }

    private boolean showFooter = true;
    /**
     * Forwarding listener shared by all holders; it looks up clickListener on each click, and when
     * that is null the click is dropped.
     */
    private OnAnswerClickListener itemListener = new OnAnswerClickListener() {
        @Override
        public void onFooterClick() {
            if (clickListener != null) {
                clickListener.onFooterClick();
            }
        }

        @Override
        public void onAnswerClick(Assessment answer) {
            if (clickListener != null) {
                clickListener.onAnswerClick(answer);
            }
        }
    };
    private List<Assessment> answers = null;
    private OnAnswerClickListener clickListener = null;
    private String footerText;

    public AnswerListAdapter(String footer) {
        this.footerText = footer;
    }
    @Override
    public int getItemCount() {
        if (answers == null)
            return 0;

        // the footer takes one extra row after the answers
        return (answers.size() + (showFooter ? 1 : 0));
    }

    /**
     * Counts only answers in the Result phase; Baseline and any other phase are skipped. The list
     * from setAnswers is read directly.
     */
    public int countResultAnswers() {
        int count = 0;
        for (Assessment answer : answers) {
            if (answer.getPhase() == Assessment.Phase.Result) {
                count++;
            }
        }
        return count;
    }
    @Override
    public void onBindViewHolder(AnswerViewHolder holder, int position) {
        // Any position at or past answers.size() is bound as the footer row.
        if (position < answers.size()) {
            holder.bindAnswer(answers.get(position));
        }
        else {
            holder.bindPlaceholder(footerText);
        }
    }
    @Override
    public AnswerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View itemView = inflater.inflate(LayoutIds.answer_list_item, parent, false);
        // Holders get itemListener, not clickListener, so a listener set after the holders are
        // created still receives their clicks.
        return new AnswerViewHolder(itemView, itemListener);
    }
    public void setAnswers(List<Assessment> list) {
        // Keeps the caller's list reference as given and rebinds every row.
        answers = list;
        notifyDataSetChanged();
    }
    @Override
    public int getItemViewType(int position) {
        // Type 0 is an answer row and type 1 the footer; both are inflated from the same layout.
        if (position < answers.size())
            return 0;
        return 1;
    }
    public void setClickListener(OnAnswerClickListener listener) {
        clickListener = listener;
    }
    public void setFooterText(String text) {
        // Does not notify the adapter, so new text appears only when the footer row is next bound.
        footerText = text;
    }

    public static class AnswerViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener  {

        private View rootView;
        private OnAnswerClickListener listener;
        private Assessment answer = null;
        private FrameLayout background;
        private ThemedAnswerTextView label;
        private ImageView icon;

        public AnswerViewHolder(View view, OnAnswerClickListener listener1) {
            super(view);

            listener = listener1;
            rootView = view;

            // The background, icon, label and root view all route clicks to this holder's onClick,
            // so a tap anywhere on the row behaves the same.
            background = (FrameLayout) rootView.findViewById(ResourceIds.answer_background);
            background.setOnClickListener(this);
            icon = (ImageView) rootView.findViewById(ResourceIds.answer_icon);
            icon.setOnClickListener(this);
            label = (ThemedAnswerTextView) rootView.findViewById(ResourceIds.answer_text);
            label.setOnClickListener(this);
            rootView.setOnClickListener(this);
        }

        protected void bindPlaceholder(String text) {
            // Clearing answer is required because holders are recycled; without it, a footer row
            // reused from an answer row would report an answer click.
            answer = null;
            label.setText(text);
            label.setTextColor(itemView.getResources().getColor(ColorIds.placeholder_text));
            background.setBackgroundColor(itemView.getResources().getColor(ColorIds.placeholder_background));
            icon.setImageResource(DrawableIds.ic_answer_placeholder);
        }
        protected void bindAnswer(Assessment answer1) {
            answer = answer1;
            label.setText(answer.getTitle());
            if (answer.getPhase() == Assessment.Phase.Baseline) {
                label.setTextColor(itemView.getResources().getColor(ColorIds.baseline_text));
                background.setBackgroundColor(itemView.getResources().getColor(ColorIds.baseline_background));
                icon.setImageResource(DrawableIds.ic_answer_baseline);
            }
            else {
                label.setTextColor(itemView.getResources().getColor(ColorIds.result_text));
                background.setBackgroundColor(itemView.getResources().getColor(ColorIds.result_background));
                icon.setImageResource(DrawableIds.ic_answer_result);
            }
        }

        @Override
        public void onClick(View view) {
            if (listener == null)
                return;

            // A null answer means this holder shows the footer.
            if (answer == null)
                listener.onFooterClick();
            else
                listener.onAnswerClick(answer);
        }
    }
}
