package app.helpers;

import android.content.Context;

import app.data.PhotoListFacade;
import app.data.ProjectStore;
import app.data.RuleStore;
import app.data.ScreenResultRepository;
import app.res.SurveyErrors;
import app.res.SurveyErrors.SurveyException;
import app.res.SurveyLog;
import survey.model.Assessment;
import survey.model.Attachment;
import survey.model.Attribute;
import survey.model.Question2;
import survey.model.Response;
import survey.model.SurveyResult;

import java.util.List;

/**
 * Static helpers for loop containers and the screens inside them.
 */
public class LoopUtils {
	
	/**
	 * Checks if the given question is a loop container.
	 */
	public static boolean isLoopContainer(Question2 container) {
		return container.getType() == Question2.QuestionType.LoopContainer;
	}
	
	/**
	 * Returns the ID of the first screen in the loop container.
	 */
	public static long getFirstScreenId(Context context, Question2 container) throws SurveyException {
	    Question2 question2 = ProjectStore.setEnabled(context, container, false);

		// A null result means the loop has no first screen, which is treated as fatal.
		if(question2 == null) {
			throw new SurveyException(SurveyErrors.ErrorCode.SURVEYFATALERROR, "Unable to find first screen in loop for container ["+String.valueOf(container.getPageId())+"]");
		}	
		return question2.getPageId();
	}
	
	/**
	 * Returns the loop count read from the response the container's limit refers to, or 0.
	 */
    public static int getLoopCountValue(Context context, SurveyResult surveyResult, Question2 container) throws SurveyException {
		// Returns 0 when there is no limit, the response is missing or incomplete, there are no
		// attachments, the first attachment is unflagged or has an empty description, or the
		// description is not an integer.
		if(!container.hasLimit()) {
			return 0;
		}
		Response response;
		response = ScreenResultRepository.findResponse(context, surveyResult, container.getLimit(), null);
		if(response == null) {
			return 0;
		}
		if(!response.isComplete()) {
			return 0;
		}
		Attachment[] attachments = PhotoListFacade.listFiltered(context, response, null);
		if((attachments == null) || (attachments.length == 0)) {
			return 0;
		}
		// Only the first attachment counts. Its description holds the count as decimal text; for
		// example, "3" gives 3.
		if((!attachments[0].isFlagged()) || (attachments[0].getDescription().length() == 0)) {
			return 0;
		}
		try {
			return Integer.valueOf(attachments[0].getDescription());
		}catch(Exception ex) {
			SurveyLog.logException(LoopUtils.class, ex);
			return 0;
		}
	}


	/**
	 * Checks if the given screen is the last screen in a loop.
	 */
	public static boolean isLastScreenInLoop(Context context, Question2 screen) {
		
		Question2 question2 = ProjectStore.setFlag(context, screen, true);
		// equals is called on screen, so a null result gives false.
		if(screen.equals(question2)) {
			return true;
		}
		return false;
	}
	
	/**
	 * Checks if the loop overview is hidden for the specified screen.
	 */
	public static boolean isOverviewHidden(Context context, Question2 screen) {
		
		Attribute attribute;
		
		attribute = RuleStore.getRule(context, screen, Attribute.AttributeKind.HideLoopOverview);
		if(attribute == null) {
			return false;
		}
		return attribute.toBoolean();
	}
	
	/**
	 * Returns the root container for the loop.
	 */
	public static Question2 getLoopRoot(Context context, Question2 parent) {
		return ProjectStore.setEnabled(context, parent, true);
	}
	
	
	/**
	 * Returns the list of loop items for the specified container.
	 */
	public static List<Assessment> getLoopItems(Context context, 
			                                    SurveyResult surveyResult, 
			                                    Question2    container, 
	                                            long         version, 
	                                            String       containerType) {
		return ScreenResultRepository.listLoopItems(context,
				                                    surveyResult,
				                                    container,
				                                    version,
				                                    containerType);
	}
	
	/**
	 * Returns the loop version for the specified container.
	 */
	public static long getLoopVersion(Context context, 
			 						  SurveyResult surveyResult, 
	                                  Question2 container) {
		return ScreenResultRepository.findLoopVersion(context, surveyResult, container);
	}
}
