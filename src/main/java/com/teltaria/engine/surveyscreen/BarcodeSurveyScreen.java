/*
 * A survey screen that collects barcodes, either as a list or, when the MaxAnswers rule equals 1,
 * as a single value. Answers are kept as a JSON string array in the first attachment of the
 * screen's response: onLoadContent reads it back and onStartAsync writes it. While a scan is in
 * progress, host navigation is deferred: actionListener records one action and pauses the scanner,
 * and canReleaseScanner then posts that action to run. isValid applies the MinAnswers rule.
 */
package com.teltaria.engine.surveyscreen;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;

import app.data.PhotoListFacade;
import app.data.RuleStore;
import app.res.LayoutIds;
import app.res.ResourceIds;
import app.res.SurveyErrors.ErrorCode;
import app.res.SurveyErrors.SurveyException;
import app.res.SurveyLog;

import capture.CaptureListener;
import capture.CaptureType;
import capture.PermissionCallback;

import com.teltaria.engine.activity.SurveyHost;
import com.teltaria.engine.widget.barcode2.SurveyBarcodeCapture;

import com.teltaria.engine.widget.barcode2.BarcodeItemView;

import app.survey3.AnswerStore;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;

import lombok.SneakyThrows;

import survey.model.Attachment;
import survey.model.Attribute;
import survey.model.Attribute.AttributeKind;
import survey.model.Question2;
import survey.model.Response;

import java.util.ArrayList;
import java.util.List;

public class BarcodeSurveyScreen extends BaseSurveyScreenView implements SurveyBarcodeCapture.Listener
{
	private SurveyBarcodeCapture barcodeCapture;
	private ListView barcodeList;
	private boolean listMode = true;
	private BarcodeListAdapter barcodeAdapter;
	private boolean scanning = false;
	private Attribute minAnswers;
	private Attribute maxAnswers;
	/**
	 * Pauses the capture only during an active scan session; a cancel outside one is ignored.
	 */
	private CaptureListener scanStateListener = new CaptureListener()
	{
		@Override
		public void onCancel()
		{
			if (!scanning)
				return;
			barcodeCapture.pauseScanning();
		}
	};

	/**
	 * When true, pendingAction is set; runPendingAction clears it after dispatching so the next
	 * navigation is accepted.
	 */
	boolean actionPending = false;
	private SurveyHost.NavigationAction pendingAction;

	private void runPendingAction()
	{
		if (!actionPending)
			return;
		

		switch (pendingAction)
		{
			case KioskRestart:
				this.hideLoading();
				break;
			case MoveBack:
				this.onSurveyEnd();
				break;
			case MoveNext:
				this.dismissDialog();
				break;
			case ResumeRestart:
				this.onHostInactive();
				break;
			case SaveRestart:
				this.resetHost();
				break;
			case SaveAndExit:
				this.setHostFlag(true);
				break;
		}
		actionPending = false;
	}

	private SurveyHost.NavigationCallback actionListener = new SurveyHost.NavigationCallback()
	{
		@Override
		public void onNavigate(SurveyHost.NavigationAction action)
		{
			// While an action is already waiting, later navigation requests are dropped, so the
			// first one wins.
			if (actionPending)
				return;

			actionPending = true;
			pendingAction = action;
			if (scanning)
			{
				SurveyLog.logDebug(BarcodeSurveyScreen.class, "!!!!!! Want to close scan !!!!!!");
				// The action is not run here: pausing the scanner leads to canReleaseScanner,
				// which posts runPendingAction.
				BarcodeSurveyScreen.this.post(new Runnable()
				{
					@Override
					public void run()
					{
						SurveyLog.logDebug(BarcodeSurveyScreen.class, "!!!!!! Close scan !!!!!!");
						// Close scan
						barcodeCapture.pauseScanning();
					}
				});
			}
			else
				runPendingAction();
		}
	};

	/**
	 * Both modes store an array. A list of A and B becomes ["A","B"], and single mode gives a
	 * one-element array holding the captured value.
	 */
	private String getBarcodeDataString()
	{
		Gson gson = new GsonBuilder().create();
		String[] value;
		if (listMode)
			value = barcodeAdapter.getBarcodes();
		else
			value = new String[] { barcodeCapture.getBarcodeData() };

		return gson.toJson(value);
	}

	private void setBarcodeDataString(String value)
	{
		String[] list;
		Gson gson = new GsonBuilder().create();
		try
		{
			// Malformed JSON yields an empty array, which clears the list in list mode and leaves
			// the capture unchanged in single mode.
			list = gson.fromJson(value, String[].class);
		}
		catch (JsonSyntaxException e)
		{
			list = new String[0];
		}

		if (listMode)
			barcodeAdapter.setBarcodes(list);
		else
		{
			// Single mode keeps only the first stored barcode and ignores the rest.
			if (list.length > 0)
				barcodeCapture.setBarcodeData(list[0]);
		}
	}

	@Override
	public boolean attachScanner(View scanButton)
	{
		this.closeHostScreen();
	
		// A second attach during an active scan is refused, although closeHostScreen has already
		// run.
		if (scanning)
			return false;
		
		scanning = true;
		
		if (this.isLinkedBorderLayout())
			this.resumeHost();
		
		this.handleViewEvent(scanButton, scanStateListener);
		return true;
	}
	
	@Override
	public boolean canReleaseScanner()
	{
		// Returns false when no scan is active, so a release is handled only once per attach.
		if (!scanning)
			return false;
		
		scanning = false;
		
		this.handleViewEvent(null, null);

		// A deferred navigation action takes priority over pausing the host; it is posted so it
		// runs after the release completes.
		if (this.actionPending)
		{
			this.post(new Runnable()
			{
				public void run()
				{
					BarcodeSurveyScreen.this.runPendingAction();
				}
			});
		}
		else if (this.isLinkedBorderLayout())
			this.pauseHost();
		
		return true;
	}

	/**
	 * Holds the barcodes of list mode in insertion order. Item ids are list positions, which shift
	 * after a removal.
	 */
	private class BarcodeListAdapter extends BaseAdapter implements BarcodeItemView.SurveyBarcodeItemListener
	{
		private List<String> barcodes;
		private Context context;

		public BarcodeListAdapter(Context context)
		{
			super();
			this.context = context;
			this.barcodes = new ArrayList<>();
		}

		@Override
		public int getCount()
		{
			return this.barcodes.size();
		}

		@Override
		public Object getItem(int position)
		{
			return this.barcodes.get(position);
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		/**
		 * Each bind resets the view's stored position, so after removal the views shown below it
		 * report their new index.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			if (convertView == null)
				convertView = new BarcodeItemView(BarcodeSurveyScreen.this.getContext());
			
			String item = (String) this.getItem(position);
			if (item != null)
			{
				BarcodeItemView itemView = (BarcodeItemView) convertView;
				itemView.setText(item);
				itemView.setItemPosition(position);
				itemView.setSurveyBarcodeItemListener(this);
			}
			return convertView;
		}

		@Override
		public void onItemRemoved(BarcodeItemView sender)
		{
			// Uses the position recorded in getView. Removing index 1 from [A, B, C] leaves [A,
			// C], and the refresh rebinds C to position 1.
			int pos = sender.getItemPosition();

			sender.setSurveyBarcodeItemListener(null);
			this.barcodes.remove(pos);
			this.notifyDataSetChanged();
		}

		public void addBarcode(String barcode)
		{
			this.barcodes.add(barcode);
			this.notifyDataSetChanged();
		}

		public String[] getBarcodes()
		{
			return this.barcodes.toArray(new String[this.barcodes.size()]);
		}

		public void setBarcodes(String[] value)
		{
			this.barcodes.clear();
			for (String s : value)
				this.barcodes.add(s);
			this.notifyDataSetChanged();
		}
	}

	public BarcodeSurveyScreen(Context context, Question2 screen, SurveyScreenHost host)
	{
		super(context, screen, host);
		this.setContentView(LayoutIds.barcode_screen);
		this.barcodeCapture = (SurveyBarcodeCapture) this.findViewById(ResourceIds.barcode_capture);
		this.barcodeCapture.setSurveyBarcodeCaptureListener(this);
		this.barcodeList = (ListView) this.findViewById(ResourceIds.barcode_list);
		this.barcodeAdapter = new BarcodeListAdapter(context);
		this.barcodeList.setAdapter(this.barcodeAdapter);
	}

	@Override
	protected void clearViews()
	{
		this.barcodeCapture.setSurveyBarcodeCaptureListener(null);
		this.barcodeCapture = null;
	}

	@Override
	protected void onPause()
	{
		if (!this.isLinkedBorderLayout())
			this.registerListener(null);
		if (this.scanning)
			this.barcodeCapture.pauseScanning();
	}

	@Override
	protected void onFocusGained() {}

	@Override
	@SneakyThrows
	protected void onLoadContent()
	{
		Question2 screen = this.getScreen();
		try
		{
			Attribute[] rules = RuleStore.listRules(getContext(), screen);
			// If a rule kind occurs more than once, the last one wins.
			for (Attribute attribute : rules)
			{ 
				if (attribute.getKind() == AttributeKind.MinAnswers)
					minAnswers = attribute;
				else if (attribute.getKind() == AttributeKind.MaxAnswers)
					maxAnswers = attribute;
			}
		}
		catch (SurveyException e)
		{
			throw e;
		}
		
		this.setScreenText(screen.getLabel());
		this.setHeaderText(screen.getDescription());
		this.setTextMaxHeightPercentage(30);
		
		// Only an exact maximum of 1 switches to single mode; a missing or different MaxAnswers
		// keeps list mode.
		if (maxAnswers != null && maxAnswers.toInt(0) == 1)
		{
			this.showRequiredIndicators();
			listMode = false;
		}

		Response parent;
		try
		{
			parent = this.getResult(true);
		}
		catch (SurveyException e)
		{
			throw e;
		}
		
		if (parent == null)
			throw new SurveyException(ErrorCode.SURVEYFATALERROR, "Failed to load result for screen.");
		
		Attachment[] attachments;
		try
		{
			attachments = PhotoListFacade.listSorted(this.getContext(), parent, null);
		}
		catch (SurveyException e)
		{
			throw new SurveyException(ErrorCode.SURVEYFATALERROR, e);
		}
		
		// A stored value is restored only when the first sorted attachment is flagged.
		if (attachments != null && attachments.length > 0 && attachments[0].isFlagged())
			this.setBarcodeDataString(AnswerStore.getStringValue(this.getContext(), attachments[0]));
	}

	@Override
	public void onBarcodeEntered()
	{
		// In list mode each entered code is appended and the capture field cleared for the next
		// scan; single mode keeps the value in the capture.
		if (listMode)
		{
			this.barcodeAdapter.addBarcode(this.barcodeCapture.getBarcodeData());
			this.barcodeCapture.resetBarcode();
		}
		this.validateScreen();
	}

	@Override
	protected void onPrepare() {}

	@Override
	protected void onRefresh() {}

	@Override
	protected void onStartAsync() throws SurveyException
	{
		this.barcodeCapture.clickEditAction(true);

		Response parent;
		Attachment[] attachments;

		try
		{
			parent = this.getResult(true);
			// Without a response there is nowhere to store the answer, so nothing is saved.
			if (parent == null)
				return;

			attachments = PhotoListFacade.listSorted(this.getContext(), parent, null);
		}
		catch (SurveyException e)
		{
			throw e;
		}

		// The first save creates the text answer and always marks the result changed.
		if (attachments == null || attachments.length == 0)
		{
			this.setResultChanged(true);
			AnswerStore.createTextAnswer(this.getContext(), parent, null, null, true, this.getBarcodeDataString());
		}
		else
		{
			String value = this.getBarcodeDataString();
			// An existing answer is always rewritten, but the result is marked changed only when
			// the stored value differs.
			if (!AnswerStore.matches(attachments[0], null, null, true, value))
				this.setResultChanged(true);
			
			AnswerStore.updateText(this.getContext(), attachments[0], null, null, true, value);
		}
	}

	@Override
	protected boolean isValid()
	{
		if (listMode)
		{
			// A missing or non-positive MinAnswers accepts an empty answer; otherwise at least one
			// barcode is required.
			if (minAnswers == null || minAnswers.toInt(0) <= 0)
				return true;
			return !this.barcodeAdapter.isEmpty();
		}
		else
		{
			if (minAnswers == null || minAnswers.toInt(0) <= 0)
				return true;
			return this.barcodeCapture.hasBarcode();
		}
	}
	
	@Override
	public void requestCameraPermission()
	{
		// Only a grant resumes the scan that was waiting for permission; a denial leaves it
		// unstarted.
		this.requestPermission(CaptureType.Camera, new PermissionCallback()
		{
			@Override
			public void onDenied()
			{
			}
			
			@Override
			public void onGranted()
			{
				barcodeCapture.performDeferredScanClick();
			}
		});
	}

	@Override
	protected void onStartScreen()
	{
		// Registered here and cleared in onPause under the same layout condition, so navigation is
		// intercepted only while the screen is active.
		if (!this.isLinkedBorderLayout())
			this.registerListener(actionListener);
	}
}
