/*
 * A horizontal barcode field: a text area that shows the captured code or a hint, plus a left and
 * a right icon button on a grey background. Outside editing, the buttons scan and edit; scanning
 * opens a camera BarcodeScannerView that the listener attaches, and its result fills the field. In
 * editing mode an EditText replaces the text and the buttons become confirm and cancel. The
 * hasData and editing flags hold the state, and updateMode reapplies visibility, icons and click
 * listeners from them after each change. onMeasure, layoutChildren and onLayout size the children
 * with 3 px gaps.
 */
package com.teltaria.engine.widget.barcode2;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.InputType;
import android.text.method.ScrollingMovementMethod;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import app.res.ColorIds;
import app.res.DimenIds;
import app.res.DrawableIds;
import app.res.StringIds;
import app.res.SurveyErrors.SurveyException;
import app.config.DeviceUtils;
import app.helpers.OrientationUtils;
import com.teltaria.engine.widget.IconButton;

public class SurveyBarcodeCapture extends ViewGroup implements

           BarcodeScannerView.ScanListener {

    public interface Listener {

        boolean attachScanner(View view);


        void requestCameraPermission();


        boolean canReleaseScanner();

        void onInputHidden();


        void onBarcodeEntered();

        void showKeyboard(View view);

    }



    /**
     * While set, onDraw recomputes the child rectangles from the current view size before
     * painting.
     */
    private boolean layoutPending;
    private Paint backgroundPaint;
    private TextView dataView;
    private EditText inputView;
    private IconButton scanButton;
    private IconButton actionButton;
    private Rect actionButtonRect;
    private Rect dataRect;
    private int maxButtonSize;
    private Rect scanButtonRect;
    private Rect backgroundRect;
    private Listener captureListener = null;
    private BarcodeScannerView scanner = null;
    /**
     * True only when dataView holds a real barcode rather than the hint; getBarcodeData and the
     * tap-to-scan shortcut on the text depend on it.
     */
    private boolean hasData = false;
    private boolean editing = false;
    private OnClickListener editClickListener = new OnClickListener() {

        public void onClick( View view ) {

            // if data ... populate input and editing mode
            // else populate blank and editing mode

            editing = true;
            // Existing data is copied in and selected, so typing replaces it; when only the hint
            // is shown, the field starts empty.
            if ( hasData ) {
                inputView.setText(dataView.getText());
                inputView.selectAll();
            } else {
                inputView.setText("");
            }

            updateMode();

            if ( captureListener != null )
                captureListener.showKeyboard(inputView);

        }

    };
    private OnClickListener cancelClickListener = new OnClickListener() {

        public void onClick( View view ) {

            // remove edit mode and cancel edit

            editing = false;
            // Clearing the input discards the edit; dataView keeps its previous text or hint.
            inputView.setText("");

            updateMode();

            if ( captureListener != null )
                captureListener.onInputHidden();

        }

    };
    private OnClickListener confirmClickListener = new OnClickListener() {

        public void onClick( View view ) {

            // send confirmation upwards

            editing = false;
            String text = inputView.getText().toString();
            inputView.setText("");

            boolean newBarcodePimped = false;
            // Blank or whitespace-only input clears the data and restores the hint instead of
            // storing spaces.
            if ( text.trim().length() == 0 ) {
                hasData = false;
                dataView.setText(getContext().getString(StringIds.barcodeHint));
            } else {
                hasData = true;
                newBarcodePimped = true;
                dataView.setText(text);
            }

            updateMode();

            if ( captureListener != null ) {
                captureListener.onInputHidden();

                // onBarcodeEntered fires only for non-blank input, and only after onInputHidden.
                if ( newBarcodePimped )
                    captureListener.onBarcodeEntered();

            }

        }

    };

    private OnClickListener scanClickListener = new OnClickListener() {

        public void onClick( View view ) {

            if ( !scanButton.isEnabled() )
                return;

            // The buttons are disabled before anything else, so a second tap cannot start another
            // scanner. If a scanner is already open they stay disabled until onScanCancelled
            // releases it; the permission, attach-failure and no-listener paths re-enable them
            // here.
            setButtonsEnabled(false);

            // only create a scan window when no scanner is present

            if ( scanner != null )
                return;

            // Without camera permission the listener is asked to request it, and the buttons come
            // back so the user can tap again.
            if ( ContextCompat.checkSelfPermission(getContext(), Manifest.permission.CAMERA) != PackageManager
            .PERMISSION_GRANTED ) {

                if ( captureListener != null )
                    captureListener.requestCameraPermission();
                setButtonsEnabled(true);

            } else if ( captureListener != null ) {

                // Camera facing and focus mode fall back to 0 when the device settings cannot be
                // read.
                int deviceId = 0;
                try {
                    deviceId = DeviceUtils.getCameraFacing( getContext());
                } catch ( SurveyException e ) { }

                int focusMode = 0;
                try {
                    focusMode = DeviceUtils.getFocusMode( getContext());
                } catch ( SurveyException e ) { }

                scanner = new BarcodeScannerView(getContext(), deviceId);

                scanner.setFocusMode(focusMode);

                if ( OrientationUtils.isLandscape(getContext())) {
                    scanner.setLandscapeMode(true);
                }

                scanner.setBarcodeScannerV2Listener(SurveyBarcodeCapture.this);

                // If the listener refuses to attach the view, the scanner is released and the
                // buttons come back so the user can retry.
                if ( !captureListener.attachScanner(scanner)) {

                    scanner.release();
                    scanner = null;
                    setButtonsEnabled(true);

                }

            } else {
                setButtonsEnabled(true);
            }

        }

    };


    public SurveyBarcodeCapture( Context context, AttributeSet attributeSet ) {
        this( context, attributeSet,0 );
    }


    /**
     * Places the children inside width by height. Each button is 20 percent of the width, capped
     * at maxButtonSize. With width 1000 and maxButtonSize 150, buttonSize is 150 and buttonLeft is
     * 1000-300-3=697, so the scan button spans 697..847 and the action button 850..1000. The text
     * area runs from 3 to buttonLeft, with 3 px top and bottom insets.
     */
    private void layoutChildren( int width, int height ) {
        backgroundRect.set( 0, 0, width, height );
        int buttonSize = Math.round( (float)width / 100.0F * 20.0F );
        if ( buttonSize > maxButtonSize )
            buttonSize = maxButtonSize;
        int buttonLeft = Math.round( (float)width - (float)(buttonSize * 2) ) - 3;
        int top = 0;
        // When the view is taller than one button, the buttons keep maxButtonSize height and are
        // centred vertically; height 210 with a max of 150 gives top 30.
        if ( height > maxButtonSize ) {
            top = ( height - maxButtonSize ) / 2;
            height = maxButtonSize;
        }
        scanButtonRect.set( buttonLeft, top, buttonLeft + buttonSize, top + height );
        actionButtonRect.set( scanButtonRect.right + 3, top, width, top + height );
        dataRect.set( backgroundRect.left + 3, backgroundRect.top + 3, buttonLeft,
        backgroundRect.bottom - 3 );
        // dataView is remeasured to exactly the text area, so its later layout matches its
        // measured size.
        dataView.measure( MeasureSpec.makeMeasureSpec( dataRect.width( ), MeasureSpec.EXACTLY )
        , MeasureSpec.makeMeasureSpec( dataRect.height( ), MeasureSpec.EXACTLY ) );

    }


    private void setButtonsEnabled( boolean bool ) {
        scanButton.setEnabled( bool );
        actionButton.setEnabled( bool );
    }




    /**
     * Derives the children from editing and hasData, so callers set those flags first and then
     * call this. Visibility, icons and click listeners are swapped together, so a button never
     * keeps the handler of the other mode.
     */
    private void updateMode() {

        if ( editing ) {
            inputView.setVisibility(VISIBLE);

            dataView.setVisibility(GONE);

            scanButton.setIconDrawable(DrawableIds.iconConfirm);
            scanButton.setOnClickListener(confirmClickListener);
            actionButton.setIconDrawable(DrawableIds.iconCancel);
            actionButton.setOnClickListener(cancelClickListener);
            dataView.setOnClickListener(null);

        } else {

            dataView.setVisibility( VISIBLE );
            inputView.setVisibility(GONE);
            scanButton.setIconDrawable(DrawableIds.iconScan);
            scanButton.setOnClickListener(scanClickListener);
            actionButton.setIconDrawable(DrawableIds.iconEdit);
            actionButton.setOnClickListener(editClickListener);

            // With no data, the hint text itself acts as a scan button.
            if ( hasData ) {
                dataView.setOnClickListener(null);
            } else {
                dataView.setOnClickListener(scanClickListener);
            }
        }

    }



    /**
     * Stores the decoded content as data, refreshes the display and then notifies the listener.
     */
    @Override
    public void onBarcodeResult( String format, String content ) {
        // set the data in the result view.. do other changes
        hasData = true;
        dataView.setText(content);
        updateMode();
        invalidate();

        // bubble up.. that barcode has been captured.
        if ( captureListener != null ) {
            captureListener.onBarcodeEntered();
        }


    }


    @Override
    public void onScanCancelled() {
        if ( scanner == null )
            return;

        // The callback is detached while the listener decides whether the scanner may be released,
        // and restored if it is kept; only a release re-enables the buttons.
        scanner.setBarcodeScannerV2Listener(null);
        if ( captureListener != null ) {

            if ( captureListener.canReleaseScanner() ) {

                scanner.release();
                scanner = null;

                // re-enable the buttons so that a new scan can be started

                setButtonsEnabled(true);

            } else {
                scanner.setBarcodeScannerV2Listener(this);
            }

        } else {
            scanner.setBarcodeScannerV2Listener(this);
        }

    }


    @Override
    protected void onDraw( Canvas canvas ) {
        if ( layoutPending )
            layoutChildren( getWidth(), getHeight() );
        canvas.drawRect( backgroundRect, backgroundPaint );
    }


    @Override
    protected void onLayout( boolean changed, int l, int t, int r, int b ) {

        // displays the text view, or the edit view with the right paddings

        dataView.layout( dataRect.left, dataRect.top, dataRect.right, dataRect.bottom );
        inputView.layout( dataRect.left, dataRect.top, dataRect.right, dataRect.bottom );

        // places the scan & action buttons

        scanButton.layout( scanButtonRect.left, scanButtonRect.top, scanButtonRect.right, scanButtonRect
        .bottom );
        actionButton.layout( actionButtonRect.left, actionButtonRect.top, actionButtonRect.right,
        actionButtonRect.bottom );

    }


    /**
     * Sizes the whole view from the text height. The text area is measured at the width left after
     * two buttons and the 3 px gaps, with at most the available height minus 6.
     */
    @Override
    protected void onMeasure( int mWspec, int mHspec ) {
        float width = MeasureSpec.getSize( mWspec );
        float height = MeasureSpec.getSize( mHspec );
        int buttonSize = Math.round( width / 100.0F * 20.0F );
        int boundW = Math.round( width - (float)(( buttonSize > maxButtonSize ? maxButtonSize : buttonSize ) * 2) )
        - 3;
        dataView.measure( MeasureSpec.makeMeasureSpec( boundW - 3, MeasureSpec.EXACTLY ),
        MeasureSpec.makeMeasureSpec( (int)( height - 6.0F ), MeasureSpec.AT_MOST ) );
        // The height is the text height plus 6, raised to at least maxButtonSize, plus 6 more.
        // Text of 40 px with a max of 150 gives 150+6=156; text of 200 px gives 206+6=212.
        float contentHeight = (float)dataView.getMeasuredHeight( ) + 6;
        contentHeight = contentHeight < maxButtonSize ? maxButtonSize : contentHeight;
        float totalHeight = contentHeight + 6.0F;
        super.onMeasure( MeasureSpec.makeMeasureSpec( (int)width, MeasureSpec.EXACTLY ),
        MeasureSpec.makeMeasureSpec( (int)totalHeight, MeasureSpec.EXACTLY ) );
    }



    @Override
    protected void onSizeChanged( int w, int h, int oldW, int oldH ) {
        super.onSizeChanged( w, h, oldW, oldH );
        // The layout rectangles are rebuilt for the new size before onLayout places the children
        // with them.
        layoutChildren( w, h );
    }





    @Override
    @SuppressLint("ClickableViewAccessibility")
    public boolean onTouchEvent( MotionEvent motionEvent ) {
        return super.onTouchEvent( motionEvent );
    }


    public SurveyBarcodeCapture( Context context, AttributeSet attributeSet, int style ) {
        super( context, attributeSet, style );
        layoutPending = true;
        // A ViewGroup skips onDraw by default; this turns it on so the grey background is painted.
        setWillNotDraw( false );
        backgroundRect = new Rect();
        backgroundPaint = new Paint();
        backgroundPaint.setColor( Color.rgb( 224, 224, 224 ) );
        dataRect = new Rect();
        dataView = new TextView( getContext( ) );
        dataView.setTextSize( TypedValue.COMPLEX_UNIT_PX,
        context.getResources( ).getDimension( DimenIds.textSize ) );
        dataView.setTextColor( context.getResources( ).getColor( ColorIds.textColor ) );
        dataView.setBackgroundColor( context.getResources( ).getColor( ColorIds.backgroundColor ) );
        dataView.setText( StringIds.barcodeHint );
        dataView.setGravity( Gravity.CENTER );
        dataView.setMovementMethod( new ScrollingMovementMethod( ) );
        addView( dataView );
        inputView = new EditText( getContext( ) );
        inputView.setTextSize( TypedValue.COMPLEX_UNIT_PX,
        context.getResources( ).getDimension( DimenIds.textSize ) );
        inputView.setTextColor( context.getResources( ).getColor( ColorIds.textColor ) );
        inputView.setBackgroundColor( context.getResources( ).getColor( ColorIds.backgroundColor ) );
        inputView.setInputType( InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS );
        inputView.setSingleLine( false );
        inputView.setGravity( Gravity.CENTER );
        inputView.setContentDescription( "Barcode Entry" );
        addView( inputView );
        maxButtonSize = context.getResources( ).getDimensionPixelSize( DimenIds.maxButtonSize );
        scanButtonRect = new Rect( );
        scanButton = new IconButton( context );
        scanButton.setIconDrawable( ( DrawableIds.iconScan ) );
        scanButton.setIconScaleHeight( 90 );
        scanButton.setContentDescription( "Left Button" );
        addView( scanButton );
        actionButtonRect = new Rect( );
        actionButton = new IconButton( context );
        actionButton.setIconDrawable( ( DrawableIds.iconEdit ) );
        actionButton.setIconScaleHeight( 90 );
        actionButton.setContentDescription( "Right Button" );
        addView( actionButton );
        // Installs the non-editing icons and listeners, so the buttons respond from the start.
        updateMode( );
    }


    public void resetBarcode() {
        hasData = false;
        dataView.setText(getContext().getString(StringIds.barcodeHint));
        updateMode();
        invalidate();
    }


    /**
     * Does nothing outside editing mode; true confirms the typed text and false cancels it, as if
     * the matching button were tapped.
     */
    public void clickEditAction( boolean bool ) {
        if ( editing )
            if ( bool )
                confirmClickListener.onClick( scanButton );
            else
                cancelClickListener.onClick( scanButton );
    }


    public void performDeferredScanClick() {
        // Posted to run after the current message, it fires whichever listener scanButton holds at
        // that moment: scan outside editing, confirm while editing.
        post( new Runnable( ) {
            public void run() {
                scanButton.performClick( );
            }
        });
    }


    public String getBarcodeData() {
        // Returns an empty string instead of the hint when no barcode is held.
        return hasData ? dataView.getText().toString() : "";
    }


    /**
     * Only stops the current scanner's scanning; this method does not release or detach the
     * scanner.
     */
    public void pauseScanning() {
        if ( scanner == null )
            return;
        scanner.stopScanning();
    }


    /**
     * Any string is accepted, including an empty one, and marks the field as holding data.
     */
    public void setBarcodeData( String string ) {
        hasData = true;
        dataView.setText(string);
        updateMode();
        invalidate();
    }


    public boolean hasBarcode() {
        return hasData;
    }


    public void setSurveyBarcodeCaptureListener( Listener listener ) {
        captureListener = listener;
    }
}
