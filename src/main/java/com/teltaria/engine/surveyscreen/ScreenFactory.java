/*
 * Builds the screen view for a survey question. createScreen switches on the question type.
 * Information, Text and DateTime questions go through helpers that pick a subclass from the label,
 * the question's rules or boolean resources, while the other handled types each map straight to
 * one class. Any failure reaches the caller as a SurveyException, wrapped with
 * SURVEYSCREENLOADERROR unless it already was one.
 */
package com.teltaria.engine.surveyscreen;

import android.content.Context;

import app.store.PathTable;
import app.data.RuleStore;
import app.dialog.MediaUrlUtils;
import lombok.SneakyThrows;
import survey.model.Attribute;
import survey.model.Question2;
import app.res.BoolIds;
import app.res.SurveyErrors.ErrorCode;
import app.res.SurveyErrors.SurveyException;
import app.res.SurveyLog;

public class ScreenFactory {

    /**
     * SneakyThrows lets the checked SurveyException pass without a throws clause. An existing
     * SurveyException is rethrown unchanged, and any other exception, such as one from a screen
     * constructor, is wrapped.
     */
    @SneakyThrows
    public static BaseSurveyScreenView createScreen(Context context, Question2 question, SurveyScreenHost host) {
        try {
            switch (question.getType()) {
                case Information:
                    return createInformationScreen(context, question, host);
                case Text:
                    return createTextScreen(context, question, host);
                case Select:
                    return new SurveyScreenView2(context, question, host);
                case Scale:
                    return new ScaleSliderScreen(context, question, host);
                case Interval:
                    return new SliderAnswerScreen(context, question, host);
                case DateTime:
                    return createDateTimeScreen(context, question, host);
                case Signature:
                    return new SignatureScreen(context, question, host);
                case Matrix:
                    return new SurveyScreenView(context, question, host);
                case Media:
                    return createMediaScreen(context, question, host);
                case Barcode:
                    return createBarcodeScreen(context, question, host);
                case LoopContainer:
                    return new LoopScreen(context, question, host);
                case Gps:
                    return new LocationScreen(context, question, host);
                case Ranking:
                    return new RankingScreen(context, question, host);
                case DropDown:
                    return new LinkedDropDownScreen(context, question, host);
                // A type without a case is logged and reported with the question text.
                default:
                    String questionText = question.getText();
                    SurveyLog.logError(ScreenFactory.class, "Unknown screen type '"+ questionText+"'");
                    throw new SurveyException(ErrorCode.SURVEYSCREENLOADERROR, new Exception("Unhandled screen type '"+question.getText()+"'. Cannot create screen layout."));
            }
        } catch (SurveyException ex) {
            throw ex;
        } catch (Exception ex) {
            throw new SurveyException(ErrorCode.SURVEYSCREENLOADERROR, ex);
        }
    }

    /**
     * The DateTimeStamp rule is consulted only when date_time_stamp_enabled is set, and gives
     * DateScreen when true. Every other path uses date_time_screen_enabled to choose between
     * DateTimeSurveyScreen and DateTimeScreen.
     */
    private static BaseSurveyScreenView createDateTimeScreen(Context context, Question2 question, SurveyScreenHost host) {
        if (context.getResources().getBoolean(BoolIds.date_time_stamp_enabled)) {
            Attribute checkMTStamp = RuleStore.getRule(context,question,Attribute.AttributeKind.DateTimeStamp);
            if (checkMTStamp != null && checkMTStamp.toBoolean()) {
                return new DateScreen(context, question, host);
            } else {
                if (context.getResources().getBoolean(BoolIds.date_time_screen_enabled)) {
                    return new DateTimeSurveyScreen(context, question, host);
                }
                return new DateTimeScreen(context, question, host);
            }
        } else {
            if (context.getResources().getBoolean(BoolIds.date_time_screen_enabled)) {
                return new DateTimeSurveyScreen(context, question, host);
            }
            return new DateTimeScreen(context, question, host);
        }
    }

    /**
     * A linked-border layout, or a position at the start or end of the survey, always gives
     * SurveyResultScreen. Otherwise an mp4 label gives a video screen, an mp3 label an audio
     * screen, and anything else SurveyResultScreen.
     */
    private static BaseSurveyScreenView createInformationScreen(Context context, Question2 question, SurveyScreenHost host) {
        if ((host.getScreenLayoutType() == SurveyScreenHost.ScreenLayoutType.SurveyScreenLayoutTypeLinkedBorder)
                || host.getSurveyController().isAtStart() || host.getSurveyController().isAtEnd()) {
            return new SurveyResultScreen(context, question, host);
        }
        if (MediaUrlUtils.isMp4Url(question.getLabel())) {
            return new VideoScreen(context, question, host);
        } else if (MediaUrlUtils.isMp3Url(question.getLabel())) {
            return new AudioSurveyScreen(context, question, host);
        }
        return new SurveyResultScreen(context, question, host);
    }

    /**
     * Checks run in a fixed order, so a score tag wins over a cognitive tag, a SelectListId rule
     * or stored paths. A drop-down is used when that rule exists or countPaths is above zero, and
     * plain text input otherwise.
     */
    private static BaseSurveyScreenView createTextScreen(Context context, Question2 question, SurveyScreenHost host) throws SurveyException {
        if (ScoreScreen.hasScoreTag(question)) {
            return new ScoreScreen(context, question, host);
        }
        if (MediaUrlUtils.isCognitiveTag(question.getLabel())) {
            return new CognitiveTestScreen(context, question, host);
        }
        Attribute attrSelectListId = RuleStore.getRule(context, question, Attribute.AttributeKind.SelectListId);
        if (attrSelectListId != null) {
            return new DropDownScreen(context, question, host);
        }
        if (PathTable.countPaths(context, question) > 0) {
            return new DropDownScreen(context, question, host);
        }
        return new TextInputScreen(context, question, host);
    }

    public static BaseSurveyScreenView createBarcodeScreen(Context context, Question2 question, SurveyScreenHost host) {
        return new BarcodeSurveyScreen(context, question, host);
    }

    private static BaseSurveyScreenView createMediaScreen(Context context, Question2 question, SurveyScreenHost host) {
        return new PhotoCaptureScreen(context, question, host);
    }
}
