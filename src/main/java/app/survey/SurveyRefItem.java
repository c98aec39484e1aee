/*
 * Exposes a survey reference from the device profile through TimeRange. getStart returns the
 * survey id and getEnd its version, so the pair names a survey and a version, not a span of time.
 */
package app.survey;

import com.teltaria.engine.net.service.model.json.WebV5JsonDevice.Json_WebV5_SurveyRef;

import java.util.ArrayList;
import java.util.List;

import app.service.TimeRange;

// Wraps a survey reference (id and version) from the device profile
public class SurveyRefItem implements TimeRange {

    private Json_WebV5_SurveyRef ref;

    public SurveyRefItem(Json_WebV5_SurveyRef ref) {
        this.ref = ref;
    }

    /**
     * A null list yields an empty list; otherwise one item per reference, in order.
     * DeviceProfileResult uses this for non-demo profiles.
     */
    protected static List<TimeRange> wrapSurveyRefs(List<Json_WebV5_SurveyRef> refs) {
        List<TimeRange> wrappedSurveyRefs = new ArrayList<>();
        if (refs == null) {
            return wrappedSurveyRefs;
        }
        for (Json_WebV5_SurveyRef ref : refs) {
            wrappedSurveyRefs.add(new SurveyRefItem(ref));
        }
        return wrappedSurveyRefs;
    }

    @Override
    public long getStart() {
        return ref.Id;
    }

    @Override
    public long getEnd() {
        return ref.Version;
    }
}
