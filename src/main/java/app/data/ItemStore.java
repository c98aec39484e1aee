package app.data;

import android.content.Context;

import app.res.SurveyErrors.SurveyException;
import app.store.SourceTable;
import survey.model.Group;

public class ItemStore {
// manages the storage of event condition objects from database I/O

    public static void store(Context context, Group group) throws SurveyException {
        // Persists the group through SourceTable. Storage errors surface as SurveyException.
        SourceTable.save(context, group);
    }
}
