/*
 * Pairs a Sample with display flags, lazily builds one RankingItemView for it, and keeps a rank
 * position that callers set.
 */
package com.teltaria.engine.widget.ranking;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;

import survey.model.Sample;

public class RankingItemHolder {
	private Sample item;
	private boolean destStyle;
	private boolean hideAnswer;
	private RankingItemView itemView = null;
	private Integer defaultPosition = null;
	private BitmapDrawable screenImage = null;
	private int position = 0;
	
	public RankingItemHolder(Sample item, boolean destStyle, boolean hideAnswer) {
		super();
		this.item = item;
		this.destStyle = destStyle;
		this.hideAnswer = hideAnswer;
	}

	/**
	 * Builds the view only once and returns that same view on later calls. Default position and
	 * the hide flag reach the view only if they are set before it is created.
	 */
	protected RankingItemView createView(Context context) {
		if (itemView == null) {
			itemView = new RankingItemView(context, this);
			itemView.setDefaultPosition(defaultPosition);
			if (hideAnswer) {
				itemView.hideAnswerText();
			}
		}
		return itemView;
	}

	public void setScreenImage(BitmapDrawable screenImage) {
		this.screenImage = screenImage;
		if (itemView != null) {
			// Applied through the view's message queue. The field is read when the runnable runs,
			// so the latest image wins.
			itemView.post(new Runnable() {
				public void run() {
					itemView.setScreenRankingItemImage(RankingItemHolder.this.screenImage);
				}
			});
		}
	}

	public Sample getItem() {
		return item;
	}

	public String getTitle() {
		return item.getTitle();
	}

	public Integer getPosition() {
		return position;
	}

	public void setDefaultPosition2(Integer defaultPosition) {
		this.defaultPosition = defaultPosition;
	}

	public void setPosition(int position) {
		this.position = position;
	}

}
