package app.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import app.res.AppStrings;
import app.res.LayoutIds;
import app.res.ResourceIds;
import app.res.StringIds;

/**
 * Static helpers that build AlertDialogs. Every dialog here is made non-cancelable, so back press
 * and outside touches do nothing; only a button closes it.
 */
public class DialogUtils
{
	public interface InputCallback
	{
		/**
		 * Receives the dialog and the input text as it stood when the positive button was pressed.
		 */
		void onInput(DialogInterface dialog, String text);
	}

	/**
	 * Unlike the show methods below, these only create the dialog. The caller must call show() on
	 * the result.
	 */
	public static class DialogFactory
	{
		/**
		 * setButton fills the positive slot and setButton2 the negative slot. Each label comes
		 * from a resource id through AppStrings.
		 */
		public static AlertDialog createTwoButtonDialog(Context context, int iTitleId, int iMessageId, int iPositiveBtnId, DialogInterface.OnClickListener listener1, int iNegativeBtnId, DialogInterface.OnClickListener listener2)
		{
			AlertDialog alertDialog = DialogUtils.createBuilder(context).create();
			alertDialog.setTitle(AppStrings.getReplacedString(context, iTitleId));
			alertDialog.setMessage(AppStrings.getReplacedString(context, iMessageId));
			alertDialog.setCancelable(false);
			alertDialog.setButton(AppStrings.getReplacedString(context, iPositiveBtnId), listener1);
			alertDialog.setButton2(AppStrings.getReplacedString(context, iNegativeBtnId), listener2);
			return alertDialog;
		}

		/**
		 * Same as createTwoButtonDialog, plus setButton3, which fills the neutral slot.
		 */
		public static AlertDialog createThreeButtonDialog(Context context, int iTitleId, int iMessageId, int iPositiveBtnId, DialogInterface.OnClickListener listener1, int iNegativeBtnId, DialogInterface.OnClickListener listener2, int iNeutralBtn, DialogInterface.OnClickListener listener3)
		{
			AlertDialog alertDialog = DialogUtils.createBuilder(context).create();
			alertDialog.setTitle(AppStrings.getReplacedString(context, iTitleId));
			alertDialog.setMessage(AppStrings.getReplacedString(context, iMessageId));
			alertDialog.setCancelable(false);
			alertDialog.setButton(AppStrings.getReplacedString(context, iPositiveBtnId), listener1);
			alertDialog.setButton2(AppStrings.getReplacedString(context, iNegativeBtnId), listener2);
			alertDialog.setButton3(AppStrings.getReplacedString(context, iNeutralBtn), listener3);
			return alertDialog;
		}
	}
	
	 /**
	  * isMaterialTheme always returns true, so every builder made here uses the theme from
	  * getDialogTheme. The single-argument branch runs only if that flag changes.
	  */
	 public static AlertDialog.Builder createBuilder(Context context) {
        if (isMaterialTheme()) {
            return new AlertDialog.Builder(context, getDialogTheme());
        }
        return new AlertDialog.Builder(context);
    }

    /**
     * Show a dialog with a single positive button that only closes it
     *
     * @param c         context
     * @param title     title
     * @param message   message you need to display
     * @return the shown dialog
     */
    public static AlertDialog showAlert(Context c, String title, String message) {
        AlertDialog.Builder builder = DialogUtils.createBuilder(c);
        AlertDialog alertDialog = builder.create();
        alertDialog.setTitle(title);
        alertDialog.setMessage(message);
        alertDialog.setCancelable(false);
        // An empty listener is enough: a standard dialog button dismisses the dialog after its
        // listener returns.
        alertDialog.setButton(AppStrings.getReplacedString(c, StringIds.positive_button), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });

        // The returned dialog is already showing. Callers may dismiss it early but must not need
        // to show it.
        alertDialog.show();
        return alertDialog;
    }

    public static void showTwoButtonDialog(Context c, int iTitleId, int iMessageId, int iPositiveBtnId, DialogInterface.OnClickListener positiveListner, int iNegativeBtnId, DialogInterface.OnClickListener negativeListner) {
        AlertDialog.Builder builder = DialogUtils.createBuilder(c);
        AlertDialog alertDialog = builder.create();
        alertDialog.setTitle(AppStrings.getReplacedString(c, iTitleId));
        alertDialog.setMessage(AppStrings.getReplacedString(c, iMessageId));
        alertDialog.setCancelable(false);
        alertDialog.setButton(AppStrings.getReplacedString(c, iPositiveBtnId), positiveListner);
        alertDialog.setButton2(AppStrings.getReplacedString(c, iNegativeBtnId), negativeListner);
        alertDialog.show();
    }


    /**
     * Show a dialog with a single positive button. You need to extend DialogInterface.OnClickListener
     * to give functionality to the button click in your activity
     *
     * @param c          context
     * @param iTitleId   title id
     * @param iMessageId message to be displayed id
     * @param listener   the one that will handle the click
     */
    public static void showOkDialog(Context c, int iTitleId, int iMessageId, DialogInterface.OnClickListener listener) {
        AlertDialog.Builder builder = DialogUtils.createBuilder(c);
        AlertDialog alertDialog = builder.create();
        alertDialog.setTitle(AppStrings.getReplacedString(c, iTitleId));
        alertDialog.setMessage(AppStrings.getReplacedString(c, iMessageId));
        alertDialog.setCancelable(false);
        // The single button uses the shared positive label and is the only way to close this
        // dialog.
        alertDialog.setButton(AppStrings.getReplacedString(c, StringIds.positive_button), listener);
        alertDialog.show();
    }

    /**
     * Show a dialog with two buttons
     *
     * @param activity           context
     * @param iMessageId         message id
     * @param iNegativeBtnId     first btn title
     * @param negativeBtnlisener first button listener
     * @param iPositiveBtnId     second btn title
     * @param positiveBtnlisener second btn listener
     */
    public static void showDialogNoTitle(Context activity, int iMessageId, int iNegativeBtnId, DialogInterface.OnClickListener negativeBtnlisener, int iPositiveBtnId, DialogInterface.OnClickListener positiveBtnlisener) {
        AlertDialog.Builder builder = DialogUtils.createBuilder(activity);
        AlertDialog alertDialog = builder.create();
        alertDialog.setMessage(AppStrings.getReplacedString(activity, iMessageId));
        alertDialog.setCancelable(false);
        // setButton is the positive slot and setButton2 the negative one. Here the first label and
        // listener take the positive slot and the second pair the negative slot.
        alertDialog.setButton(AppStrings.getReplacedString(activity, iNegativeBtnId), negativeBtnlisener);
        alertDialog.setButton2(AppStrings.getReplacedString(activity, iPositiveBtnId), positiveBtnlisener);
        alertDialog.show();
    }

    /**
     * Show a dialog with a single positive button. You need to custom DialogInterface.OnClickListener
     * to give functionality to the button click in your activity
     *
     * @param c               context
     * @param iDialogTitleId  dialog title
     * @param strErrorMessage error which you need to display
     * @param listener        the one that will handle the click
     */
    public static void showTitledDialog(Context c, int iDialogTitleId, String strErrorMessage, DialogInterface.OnClickListener listener) {
        AlertDialog.Builder builder = DialogUtils.createBuilder(c);
        AlertDialog alertDialog = builder.create();
        alertDialog.setTitle(AppStrings.getReplacedString(c, iDialogTitleId));
        // The message is shown as given, with no AppStrings lookup, unlike the title.
        alertDialog.setMessage(strErrorMessage);
        alertDialog.setCancelable(false);
        alertDialog.setButton(AppStrings.getReplacedString
                (c, StringIds.positive_button), listener);
        alertDialog.show();
    }

    /**
     * Show a dialog with a custom labeled first button. You need to custom DialogInterface.OnClickListener
     * to give functionality to the button click in your activity
     *
     * @param c               context
     * @param iDialogTitleId  dialog title
     * @param strErrorMessage error which you need to display
     * @param iButtonText     button name
     * @param buttonlistener  the one that will handle the click
     * @param iNegativeBtnId  second btn title
     * @param listener        second button listener
     */
    public static void showCustomPositiveDialog(Context c, int iDialogTitleId, String strErrorMessage, String iButtonText, DialogInterface.OnClickListener buttonlistener, int iNegativeBtnId, DialogInterface.OnClickListener listener) {
        AlertDialog.Builder builder = DialogUtils.createBuilder(c);
        AlertDialog alertDialog = builder.create();
        alertDialog.setTitle(AppStrings.getReplacedString(c, iDialogTitleId));
        alertDialog.setMessage(strErrorMessage);
        alertDialog.setCancelable(false);
        // iButtonText is used as given, while the second label is looked up by resource id.
        alertDialog.setButton(iButtonText, buttonlistener);
        alertDialog.setButton2(AppStrings.getReplacedString
                (c, iNegativeBtnId), listener);
        alertDialog.show();
    }

    /**
     * Show a dialog with single button. You need to custom DialogInterface.OnClickListener
     * to give functionality to the button click in your activity
     *
     * @param c                 context
     * @param strTitle          string title
     * @param strMessage        string message
     * @param listener          the one that will handle the click
     */
    public static void showListenerDialog(Context c, String strTitle, String strMessage, DialogInterface.OnClickListener listener) {
        AlertDialog.Builder builder = DialogUtils.createBuilder(c);
        AlertDialog alertDialog = builder.create();
        alertDialog.setTitle(strTitle);
        alertDialog.setMessage(strMessage);
        alertDialog.setCancelable(false);
        alertDialog.setButton(AppStrings.getReplacedString(c, StringIds.positive_button), listener);
        alertDialog.show();
    }

    /**
     * Show a dialog with two button titled positive and negative. You need to custom class
     * DialogInterface.OnClickListener to give functionality to the button click in your activity
     *
     * @param c                 - Context
     * @param strTitle          - String Title
     * @param strMessage        - String Message
     * @param strListener1      - String listener1 title
     * @param listener1         - DialogInterface listener1
     * @param strListener2      - String listener2 title
     * @param listener2         - DialogInterface listener2
     */
    public static void showTextButtonDialog(Context c, String strTitle, String strMessage, String
            strListener1, DialogInterface.OnClickListener listener1, String strListener2, DialogInterface
                .OnClickListener listener2) {
        AlertDialog.Builder builder = DialogUtils.createBuilder(c);
        AlertDialog alertDialog = builder.create();
        alertDialog.setTitle(strTitle);
        alertDialog.setMessage(strMessage);
        alertDialog.setCancelable(false);
        // Both labels are plain strings. The first pair takes the positive slot and the second the
        // negative slot.
        alertDialog.setButton(strListener1, listener1);
        alertDialog.setButton2(strListener2, listener2);
        alertDialog.show();
    }

    /**
     * Show a dialog with a positive and a negative button. You need to extend DialogInterface.OnClickListener
     * to give functionality to the button clicks in your activity
     *
     * @param c              context
     * @param iTitle         The resource identifier of the title
     * @param iMessage       The resource identifier of the message
     * @param positiveButton the listener that will handle the click of positive button
     * @param negativeButton the listener that will handle the click of negative button
     */
    public static void showYesNoDialog(Context c, int iTitle, int iMessage,
                                       DialogInterface.OnClickListener positiveButton, DialogInterface.OnClickListener negativeButton) {
        AlertDialog.Builder builder = DialogUtils.createBuilder(c);
        AlertDialog alertDialog = builder.create();
        alertDialog.setTitle(AppStrings.getReplacedString(c, iTitle));
        alertDialog.setMessage(AppStrings.getReplacedString(c, iMessage));
        alertDialog.setCancelable(false);
        alertDialog.setButton(AppStrings.getReplacedString(c, StringIds.positive_button), positiveButton);
        alertDialog.setButton2(AppStrings.getReplacedString(c, StringIds.negative_button), negativeButton);
        alertDialog.show();
    }

    /**
     * Show a dialog with a positive and a negative button. You need to extend DialogInterface.OnClickListener
     * to give functionality to the button clicks in your activity
     *
     * @param c          context
     * @param iTitle     The resource identifier of the title
     * @param strMessage The message to be displayed
     * @param listener1  the one that will handle the click of positive button
     * @param listener2  the one that will handle the click of negative button
     */
    public static void showYesNoMessageDialog(Context c, int iTitle, String strMessage, DialogInterface.OnClickListener listener1, DialogInterface.OnClickListener listener2) {
        AlertDialog.Builder builder = DialogUtils.createBuilder(c);
        AlertDialog alertDialog = builder.create();
        alertDialog.setTitle(AppStrings.getReplacedString(c, iTitle));
        alertDialog.setMessage(strMessage);
        alertDialog.setCancelable(false);
        alertDialog.setButton(AppStrings.getReplacedString(c, StringIds.positive_button), listener1);
        alertDialog.setButton2(AppStrings.getReplacedString(c, StringIds.negative_button), listener2);
        alertDialog.show();
    }

    /**
     * Show a dialog with a positive and a negative button and a dynamic String Title. You need to extend DialogInterface.OnClickListener
     * to give functionality to the button clicks in your activity
     *
     * @param c              context
     * @param strTitle       The string of the title
     * @param strMessage     The message to be displayed
     * @param positiveButton the listener that will handle the click of positive button
     * @param negativeButton the listener that will handle the click of negative button
     */
    public static void showYesNoTextDialog(Context c, String strTitle, String strMessage, DialogInterface.OnClickListener positiveButton, DialogInterface.OnClickListener negativeButton) {
        AlertDialog.Builder builder = DialogUtils.createBuilder(c);
        AlertDialog alertDialog = builder.create();
        alertDialog.setTitle(strTitle);
        alertDialog.setMessage(strMessage);
        alertDialog.setCancelable(false);
        alertDialog.setButton(AppStrings.getReplacedString
                (c, StringIds.positive_button), positiveButton);
        alertDialog.setButton2(AppStrings.getReplacedString(c, StringIds.negative_button), negativeButton);
        alertDialog.show();
    }

    /**
     * Show dialog with input
     *
     * @param context           Context
     * @param title             Title
     * @param description       Description
     * @param error             Error
     * @param inputCallback     InputCallback callback to get user input
     * @param negativeBtnListen the one that will handle the click of negative button
     */
    public static void showInputDialog(Context context, String title, String description, String error, InputCallback inputCallback, DialogInterface.OnClickListener negativeBtnListen) {
        // Inflating with a null root means the layout's root parameters are not applied; setView
        // sizes it instead.
        LayoutInflater li = LayoutInflater.from(context);
        View promptsView = li.inflate(LayoutIds.input_dialog, null);
        // Uses a plain builder rather than createBuilder, so the theme from getDialogTheme does
        // not apply to this dialog.
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
        alertDialogBuilder.setView(promptsView);
        TextView descriptionTxt = (TextView) promptsView.findViewById(ResourceIds.description);
        descriptionTxt.setText(description);
        TextView errorTxt = (TextView) promptsView.findViewById(ResourceIds.error);
        // error must not be null. An empty error leaves the error view with whatever visibility
        // the layout gives it.
        if (error.length() > 0) {
            errorTxt.setVisibility(View.VISIBLE);
            errorTxt.setText(error);
        }
        final EditText userInput = (EditText) promptsView
                .findViewById(ResourceIds.user_input);
        alertDialogBuilder
                .setCancelable(false)
                .setPositiveButton(
                        AppStrings.getReplacedString(context, StringIds.positive_button), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                // The text is read at click time, so the callback gets whatever
                                // the user typed up to then. The standard button then dismisses
                                // the dialog.
                                inputCallback.onInput(dialog, userInput.getText().toString());
                            }
                        })
                .setNegativeButton(
                        AppStrings.getReplacedString(context, StringIds.negative_button), negativeBtnListen);
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    /**
     * Creates and shows a single choice dialog
     *
     * @param activity          context
     * @param strTitle          - title id
     * @param items             - CharSequence[] title list
     * @param defaultItem       - int default selected checkbox position
     * @param okBtnListener     - DialogInterface okBtnListener ok button listener
     * @param negativeBtnlisten - DialogInterface negativeBtnlisten negative button listener
     */
    public static void showSingleChoiceDialog(Context activity, int strTitle, CharSequence[] items, int defaultItem, DialogInterface.OnClickListener okBtnListener, DialogInterface.OnClickListener negativeBtnlisten) {
        AlertDialog.Builder singleChoiceDialog = DialogUtils.createBuilder(activity);
        // A null item listener means a tap only moves the check. Read the choice inside
        // okBtnListener with getCheckedPosition. A defaultItem of -1 starts with no row checked.
        singleChoiceDialog.setSingleChoiceItems(items, defaultItem, null);
        AlertDialog alertDialog = singleChoiceDialog.create();
        alertDialog.setTitle(AppStrings.getReplacedString(activity, strTitle));
        alertDialog.setCancelable(false);
        alertDialog.setButton(AppStrings.getReplacedString(activity, StringIds.positive_button), okBtnListener);
        alertDialog.setButton2(AppStrings.getReplacedString(activity, StringIds.negative_button), negativeBtnlisten);
        alertDialog.show();
    }

    /**
     * Creates and shows a single choice dialog
     *
     * @param activity          context
     * @param strTitle          - title
     * @param items             - CharSequence[] title list
     * @param defaultItem       - int default selected checkbox position
     * @param okBtnListener     - DialogInterface okBtnListener ok button listener
     * @param negativeBtnlisten - DialogInterface negativeBtnlisten negative button listener
     */
    public static void showSingleChoiceTitledDialog(Context activity, String strTitle, CharSequence[] items, int defaultItem, DialogInterface.OnClickListener okBtnListener, DialogInterface.OnClickListener negativeBtnlisten) {
        AlertDialog.Builder singleChoiceDialog = DialogUtils.createBuilder(activity);
        // Same single-choice setup as showSingleChoiceDialog; only the title differs, taken as a
        // string.
        singleChoiceDialog.setSingleChoiceItems(items, defaultItem, null);
        AlertDialog alertDialog = singleChoiceDialog.create();
        alertDialog.setTitle(strTitle);
        alertDialog.setCancelable(false);
        alertDialog.setButton(AppStrings.getReplacedString(activity, StringIds.positive_button), okBtnListener);
        alertDialog.setButton2(AppStrings.getReplacedString(activity, StringIds.negative_button), negativeBtnlisten);
        alertDialog.show();

    }

    /**
     * Get selected item position from alert dialog, should use with setSingleChoiceItems
     *
     * @param dialog DialogInterface
     * @return int, selected checkbox position
     */
    public static int getCheckedPosition(DialogInterface dialog) {
        // The cast fails unless dialog is an AlertDialog. Returns ListView.INVALID_POSITION (-1)
        // when no row is checked, for example defaultItem -1 with no tap.
        AlertDialog alertDialog = (AlertDialog) dialog;
        ListView lv = alertDialog.getListView();
        return lv.getCheckedItemPosition();
    }

    /**
     * Show dialog with message with gravity
     *
     * @param activity          Context
     * @param strTitle          Title
     * @param strMessage        Desc
     * @param gravity           gravity
     * @param dismissBtnListner the listener for dismiss button
     */
    public static void showGravityMessageDialog(Context activity, String strTitle, String strMessage, int gravity, DialogInterface.OnClickListener dismissBtnListner) {

        AlertDialog.Builder builder = DialogUtils.createBuilder(activity);
        builder.setTitle(strTitle);
        builder.setCancelable(false);
        // The message goes into the layout's description view so its gravity can be set; the
        // built-in message view would not take it.
        View promptsView = View.inflate(activity, LayoutIds.message_dialog, null);
        TextView descTxt = (TextView) promptsView.findViewById(ResourceIds.description);
        descTxt.setText(strMessage);
        // gravity takes Gravity constants such as Gravity.CENTER and applies only to the message
        // text, not the title.
        descTxt.setGravity(gravity);
        builder.setView(promptsView);
        // The single dismiss button sits in the negative slot but carries the shared positive
        // label.
        builder.setNegativeButton(AppStrings.getReplacedString(activity, StringIds.positive_button), dismissBtnListner);
        AlertDialog customDialog = builder.create();
        customDialog.show();
    }

    /**
     * Show a dialog with three buttons
     * <p/>
     * Show dialog with three buttons
     *
     * @param context           Context
     * @param title             Title
     * @param message           Message
     * @param bt1TextId         First button
     * @param listener1         First button listener
     * @param bt2TextId         Second button
     * @param listener2         Second button listener
     * @param bt3TextId         Third button
     * @param listener3         Third button listener
     */
    public static void showThreeButtonDialog(Context context, int title, int message,
                                             int bt1TextId, final DialogInterface.OnClickListener listener1, int bt2TextId,
                                             final DialogInterface.OnClickListener listener2, int bt3TextId,
                                             final DialogInterface.OnClickListener listener3
    ) {
        AlertDialog.Builder builder = DialogUtils.createBuilder(context);
        builder.setTitle(AppStrings.getReplacedString(context, title));
        builder.setCancelable(false);
        // These buttons come from the layout, not the dialog's button slots, so they do not
        // dismiss the dialog on their own. Each click handler below dismisses it.
        View promptsView = View.inflate(context, LayoutIds.three_button_dialog, null);

        TextView descTxt = (TextView) promptsView.findViewById(ResourceIds.description);
        descTxt.setText(AppStrings.getReplacedString(context, message));
        Button button1 = (Button) promptsView.findViewById(ResourceIds.button1);
		button1.setText(AppStrings.getReplacedString(context, bt1TextId));
		Button button2 = (Button) promptsView.findViewById(ResourceIds.button2);
		button2.setText(AppStrings.getReplacedString(context, bt2TextId));
		Button button3 = (Button) promptsView.findViewById(ResourceIds.button3);
		button3.setText(AppStrings.getReplacedString(context, bt3TextId));
		builder.setView(promptsView);
        // Declared final so the click handlers can capture it. They are attached after create()
        // because they need this instance.
        final AlertDialog alertDialog = builder.create();
       
        button1.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Dismiss runs before the listener, so anything the listener shows appears after
				// this dialog is gone. Without it the non-cancelable dialog would stay open.
				alertDialog.dismiss();
				// Every custom button passes 1 as which, so listeners cannot tell buttons apart by
				// that argument; give each button its own listener. A null listener makes the
				// button only close the dialog.
				if (listener1 != null)
					listener1.onClick(alertDialog, 1);				
			}
		});
        button2.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				alertDialog.dismiss();
				if (listener2 != null)
					listener2.onClick(alertDialog, 1);				
			}
		});
		button3.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				alertDialog.dismiss();
				if (listener3 != null)
					listener3.onClick(alertDialog, 1);
			}
		});
		alertDialog.show();
	}

    /**
     * Show a dialog with two buttons
     * <p/>
     * Show dialog with two buttons
     *
     * @param context                Context
     * @param title                  Title
     * @param message                Message
     * @param bt1TextId              First button
     * @param listener1              First button listener
     * @param bt2TextId              Second button
     * @param listener2              Second button listener
     */
    public static void showTwoButtonCustomDialog(Context context, int title, int message,
                                                 int bt1TextId, final DialogInterface.OnClickListener listener1, int bt2TextId,
                                                 final DialogInterface.OnClickListener listener2
    ) {
        AlertDialog.Builder builder = DialogUtils.createBuilder(context);
        builder.setTitle(AppStrings.getReplacedString(context, title));
        builder.setCancelable(false);
        // Same pattern as showThreeButtonDialog on the two-button layout: both buttons dismiss
        // explicitly, then call their listener with which set to 1.
        View promptsView = View.inflate(context, LayoutIds.two_button_dialog, null);

        TextView descTxt = (TextView) promptsView.findViewById(ResourceIds.description);
        descTxt.setText(AppStrings.getReplacedString(context, message));
        Button button1 = (Button) promptsView.findViewById(ResourceIds.button1);
        button1.setText(AppStrings.getReplacedString(context, bt1TextId));
        Button button2 = (Button) promptsView.findViewById(ResourceIds.button2);
        button2.setText(AppStrings.getReplacedString(context, bt2TextId));
        builder.setView(promptsView);
        final AlertDialog alertDialog = builder.create();

        button1.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
                if (listener1 != null)
                    listener1.onClick(alertDialog, 1);
            }
        });
        button2.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
                if (listener2 != null)
                    listener2.onClick(alertDialog, 1);
            }
        });
        alertDialog.show();
    }
    
    /**
     * Show a dialog with three buttons
     * <p/>
     * Show dialog with three buttons
     *
     * @param context         Context
     * @param title           Title
     * @param message         Message
     * @param bt1TextId       First button
     * @param listener1       First button listener
     * @param bt2TextId       Second button
     * @param listener2       Second button listener
     * @param bt3TextId       Third button
     * @param listener3       Third button listener
     */
        public static void showMixedThreeButtonDialog(Context context, int title, String message,
                                                  int bt1TextId, final DialogInterface.OnClickListener listener1, int bt2TextId,
                                                  final DialogInterface.OnClickListener listener2, int bt3TextId,
                                                  final DialogInterface.OnClickListener listener3) {
        AlertDialog.Builder builder = DialogUtils.createBuilder(context);
        builder.setTitle(AppStrings.getReplacedString(context, title));
        builder.setCancelable(false);
        // Reuses the two-button layout. The third button is the dialog's own negative button,
        // which dismisses itself without the explicit call the layout buttons need.
        View promptsView = View.inflate(context, LayoutIds.two_button_dialog, null);

        TextView descTxt = (TextView) promptsView.findViewById(ResourceIds.description);
        // The message is a plain string, while title and button labels are resource ids.
        descTxt.setText(message);
        Button button1 = (Button) promptsView.findViewById(ResourceIds.button1);
        button1.setText(AppStrings.getReplacedString(context, bt1TextId));
        Button button2 = (Button) promptsView.findViewById(ResourceIds.button2);
        button2.setText(AppStrings.getReplacedString(context, bt2TextId));
        builder.setView(promptsView);
        // bt3TextId goes to the builder as a raw resource id, without the AppStrings replacement
        // the other labels get.
        builder.setNegativeButton(bt3TextId, listener3);
        final AlertDialog alertDialog = builder.create();

        button1.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
                if (listener1 != null)
                    listener1.onClick(alertDialog, 1);
            }
        });
        button2.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
                if (listener2 != null)
                    listener2.onClick(alertDialog, 1);
            }
        });
        alertDialog.show();
    }

    /**
     * Show a dialog with three buttons
     * <p/>
     * Show dialog with three buttons
     *
     * @param context         Context
     * @param title           Title
     * @param message         Message
     * @param bt1Text       First button
     * @param listener1       First button listener
     * @param bt2Text       Second button
     * @param listener2       Second button listener
     * @param bt3Text       Third button
     * @param listener3       Third button listener
     */
        public static void showTextThreeButtonDialog(Context context, String title, String message,
                                                  String bt1Text, final DialogInterface.OnClickListener listener1, String bt2Text,
                                                  final DialogInterface.OnClickListener listener2, String bt3Text,
                                                  final DialogInterface.OnClickListener listener3) {
        AlertDialog.Builder builder = DialogUtils.createBuilder(context);
        builder.setTitle(title);
        builder.setCancelable(false);
        // Two layout buttons plus the dialog's negative button. All labels, title and message are
        // plain strings.
        View promptsView = View.inflate(context, LayoutIds.two_button_dialog, null);

        TextView descTxt = (TextView) promptsView.findViewById(ResourceIds.description);
        descTxt.setText(message);
        Button button1 = (Button) promptsView.findViewById(ResourceIds.button1);
        button1.setText(bt1Text);
        Button button2 = (Button) promptsView.findViewById(ResourceIds.button2);
        button2.setText(bt2Text);
        builder.setView(promptsView);
        // Only this third button is a standard dialog button, so it is the only one that dismisses
        // without an explicit call and reports DialogInterface.BUTTON_NEGATIVE as which.
        builder.setNegativeButton(bt3Text, listener3);
        final AlertDialog alertDialog = builder.create();

        button1.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
                if (listener1 != null) {
                    listener1.onClick(alertDialog, 1);
                }
            }
        });
        button2.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
                if (listener2 != null) {
                    listener2.onClick(alertDialog, 1);
                }
            }
        });

        alertDialog.show();
    }

    /**
     * Show a dialog with four buttons
     * <p/>
     * Show dialog with four buttons
     *
     * @param context         Context
     * @param title           Title
     * @param message         Message
     * @param bt1Text       First button
     * @param listener1       First button listener
     * @param bt2Text       Second button
     * @param listener2       Second button listener
     * @param bt3Text       Third button
     * @param listener3       Third button listener
     * @param bt4Text       Fourth button
     * @param listener4       Fourth button listener
     */
    public static void showTextFourButtonDialog(Context context, String title, String message,
                                                 String bt1Text, final DialogInterface.OnClickListener listener1, String bt2Text,
                                                 final DialogInterface.OnClickListener listener2, String bt3Text,
                                                 final DialogInterface.OnClickListener listener3, String bt4Text,
                                                 final DialogInterface.OnClickListener listener4) {
        AlertDialog.Builder builder = DialogUtils.createBuilder(context);
        builder.setTitle(title);
        builder.setCancelable(false);
        // Two layout buttons plus the dialog's negative and positive buttons make four.
        View promptsView = View.inflate(context, LayoutIds.two_button_dialog, null);

        TextView descTxt = (TextView) promptsView.findViewById(ResourceIds.description);
        descTxt.setText(message);
        Button button1 = (Button) promptsView.findViewById(ResourceIds.button1);
        button1.setText(bt1Text);
        Button button2 = (Button) promptsView.findViewById(ResourceIds.button2);
        button2.setText(bt2Text);
        builder.setView(promptsView);
        builder.setNegativeButton(bt3Text, listener3);
        // The fourth button takes the positive slot. Both builder buttons dismiss on their own,
        // while button1 and button2 rely on the handlers below.
        builder.setPositiveButton(bt4Text, listener4);
        final AlertDialog alertDialog = builder.create();

        button1.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
                if (listener1 != null) {
                    listener1.onClick(alertDialog, 1);
                }
            }
        });
        button2.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
                if (listener2 != null) {
                    listener2.onClick(alertDialog, 1);
                }
            }
        });

        alertDialog.show();
    }
		

	/**
	 * Show a message dialog
	 * 
	 * @param context
	 *            Context
	 * @param title
	 *            title string resource id
	 * @param message
	 *            message string resource id
	 */
	public static void showMessage(Context context, int title, int message) {
		// Delegates to showAlert, so the dialog gets one positive button that only closes it.
		showAlert(context, AppStrings.getReplacedString(context, title), AppStrings.getReplacedString(context, message));
	}

	public static void showMessageText(Context context, int titleId,
			String message) {
		// Only the title is looked up by resource id; message is shown as given.
		showAlert(context, AppStrings.getReplacedString(context, titleId),
				message);
	}

	/**
	 * Read only when isMaterialTheme returns true, which it always does.
	 */
	public static int getDialogTheme() {
		return android.R.style.Theme_Material_Dialog;
	}

	/**
	 * Fixed at true, so createBuilder always takes the themed branch.
	 */
	public static boolean isMaterialTheme() {
		return true;
	}
	
}
