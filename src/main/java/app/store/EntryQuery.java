/*
 * Builds the list of Assessment entries for one question from two raw SQL queries, and computes
 * the next free entry number. When the response has a parent, the first query reads baseline tags
 * joined to the baseline table and to the JoinedTable rows for the question's section and page.
 * The second query reads active project rows for the response's remote id, joined the same way.
 * Each query is ordered by a score column, and consecutive rows with one score form one
 * Assessment. The second pass reuses an Assessment with a matching score and marks it Result, and
 * nextEntryId takes the larger of two maxima plus one.
 */
package app.store;

import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

import survey.model.Assessment;
import survey.model.Question2;
import survey.model.SurveyResult;

public class EntryQuery {
    public static List<Assessment> loadEntries(Context context, SurveyResult response, Question2 question, long surveyId, String defaultTitle) {
        List<Assessment> assessments = new ArrayList<>();
        // -1 marks that no score has been seen yet, so the first row always starts a new entry.
        long lastScore;
        Cursor cursor;
        String title;
        if (response.hasParentId()) {
            lastScore = -1;
            Column tableScore = TagDao.TagColumns.idColumn;
            StringBuilder sql = new StringBuilder();
            // Columns are read by position: 0 is the tag id used as the score, 1 is the survey id
            // from the ST subquery, and 2 is the tag value used as a title. Section, page and
            // parent ids are appended as literal numbers into the SQL text.
            sql.append("SELECT ").append(tableScore).append(", ")
                .append("ST.").append("ST_SID").append(", ")
                .append(TagDao.TagColumns.valueColumn).append(" FROM ")
                .append(TagDao.table).append(" INNER JOIN ")
                .append(BaselineTable.table).append(" ON ").append(BaselineTable.BaselineColumns.idColumn)
                    .append("=").append(TagDao.TagColumns.ownerIdColumn).append(" INNER JOIN (SELECT ")
                    .append(JoinedTable.Columns.surveyIdColumn).append(" AS ").append("ST_SID").append(", ")
                    .append(JoinedTable.Columns.indexColumn).append(" AS ").append("ST_CI").append("  FROM ")
                    .append(JoinedTable.table).append(" WHERE ").append(JoinedTable.Columns.sectionIdColumn)
                    .append("=").append(question.getSectionId()).append(" AND ")
                    .append(JoinedTable.Columns.pageIdColumn).append("=").append(question.getPageId())
                    .append(" ORDER BY ").append(JoinedTable.Columns.orderColumn).append(") AS ")
                    .append("ST").append(" ON ").append("ST").append(".").append("ST_CI")
                    .append(" = ").append(TagDao.TagColumns.codeColumn).append(" WHERE ").append(BaselineTable.BaselineColumns.resultIdColumn)
                    .append("=").append(response.getParentId())
                    .append(" ORDER BY ").append(tableScore);
            cursor = QueryRunner.rawQuery(context, sql.toString());
            if (cursor.getCount() == 0) {
                cursor.close();
            } else {
                cursor.moveToFirst();
                long score;
                Assessment currentAssessment = null;
                // Rows are ordered by score, so equal scores arrive together. For example, scores
                // 0, 0, 2 give two entries titled defaultTitle plus " 1" and " 3", because the
                // title uses score + 1.
                do {
                    score = cursor.getLong(0);
                    Long surveyId2;
                    // A NULL survey id is kept as null, because getLong would turn it into 0,
                    // which could match a surveyId of 0.
                    if (cursor.isNull(1)) {
                        surveyId2 = null;
                    } else {
                        surveyId2 = cursor.getLong(1);
                    }
                    if (lastScore != score) {
                        currentAssessment = new Assessment();
                        currentAssessment.setScore(score);
                        currentAssessment.setTitle(defaultTitle + " " + (score + 1));
                        currentAssessment.setPhase(Assessment.Phase.Baseline);
                        assessments.add(currentAssessment);
                        lastScore = score;
                    }
                    if (currentAssessment != null) {
                        // surveyId2 is unboxed for the comparison, so values compare numerically
                        // rather than by Long identity. Here the tag value replaces the title even
                        // when it is empty.
                        if (surveyId2 != null && surveyId2 == surveyId) {
                            currentAssessment.setTitle(cursor.getString(2));
                        }
                    }
                } while (cursor.moveToNext());
                cursor.close();
            }
        }
        // Reset so the first project row always runs the lookup below, even if its score equals
        // the last baseline score.
        lastScore = -1;
        StringBuilder sql = new StringBuilder();
        Column tmScore = ProjectTable.ProjectColumns.textColumn;
        // Uses the same column positions as the baseline query, but the title comes through a LEFT
        // JOIN on an item row with flags 1. Column 2 is therefore NULL when no such item exists.
        // Only active project rows for the response's remote id are read.
        sql.append("SELECT ").append(tmScore).append(", ")
                .append("ST.").append("ST_SID").append(", ")
                .append(ItemDao.ItemColumns.titleColumn).append(" FROM ")
                .append(ProjectTable.table).append(" INNER JOIN (SELECT ")
                .append(JoinedTable.Columns.surveyIdColumn).append(" AS ").append("ST_SID").append(", ")
                .append(JoinedTable.Columns.indexColumn).append(" AS ").append("ST_CI").append("  FROM ")
                .append(JoinedTable.table).append(" WHERE ").append(JoinedTable.Columns.sectionIdColumn)
                .append("=").append(question.getSectionId()).append(" AND ")
                .append(JoinedTable.Columns.pageIdColumn).append("=").append(question.getPageId())
                .append(" ORDER BY ").append(JoinedTable.Columns.orderColumn).append(") AS ")
                .append("ST").append(" ON ").append("ST").append(".").append("ST_SID")
                .append(" = ").append(ProjectTable.ProjectColumns.surveyIdColumn).append(" LEFT JOIN ")
                .append(ItemDao.table).append(" ON ")
                .append(ItemDao.ItemColumns.ownerIdColumn).append("=").append(ProjectTable.ProjectColumns.idColumn).append(" AND ")
                .append(ItemDao.ItemColumns.flagsColumn).append("=1")
                .append(" WHERE ").append(ProjectTable.ProjectColumns.remoteIdColumn).append("=").append(response.getRemoteId())
                .append(" AND ").append(ProjectTable.ProjectColumns.activeColumn).append("=1")
                .append(" ORDER BY ").append(tmScore);
        cursor = QueryRunner.rawQuery(context, sql.toString());
        if (cursor.getCount() == 0) {
            cursor.close();
        } else {
            cursor.moveToFirst();
            long score;
            Assessment currentAssessment = null;
            do {
                score = cursor.getLong(0);
                Long surveyId2;
                if (cursor.isNull(1)) {
                    surveyId2 = null;
                } else {
                    surveyId2 = cursor.getLong(1);
                }
                // A score already seen in the baseline pass is found by a linear scan, and that
                // entry's phase changes to Result. A new score adds a Result entry with the
                // default title.
                if (lastScore != score) {
                    currentAssessment = null;
                    for (Assessment ass : assessments) {
                        if (ass.getScore() == score) {
                            currentAssessment = ass;
                            break;
                        }
                    }
                    if (currentAssessment == null) {
                        currentAssessment = new Assessment();
                        currentAssessment.setScore(score);
                        currentAssessment.setTitle(defaultTitle + " " + (score + 1));
                        currentAssessment.setPhase(Assessment.Phase.Result);
                        assessments.add(currentAssessment);
                    } else {
                        currentAssessment.setPhase(Assessment.Phase.Result);
                    }
                    lastScore = score;
                }
                if (currentAssessment != null) {
                    // Unlike the baseline pass, a NULL or empty title leaves the current title in
                    // place.
                    if (surveyId2 != null && surveyId2 == surveyId && !cursor.isNull(2)) {
                        title = cursor.getString(2);
                        if (title.length() > 0) {
                            currentAssessment.setTitle(title);
                        }
                    }
                }
            } while (cursor.moveToNext());
            cursor.close();
        }
        return assessments;
    }

    /**
     * For example, a highest tag id of 3 and a highest project value of 5 give 6. With no rows
     * from either query, both stay -1 and the result is 0.
     */
    public static long nextEntryId(Context context, SurveyResult response, Question2 question) {
        long result = -1;
        if (response.hasParentId()) {
            Column idColumn = TagDao.TagColumns.idColumn;
            StringBuilder sql = new StringBuilder();
            // Takes only the highest tag id among the parent's baseline rows whose code matches a
            // JoinedTable index in the question's section and page. This query is skipped when the
            // response has no parent.
            sql.append("SELECT ").append(idColumn).append(" FROM ")
                    .append(TagDao.table).append(" INNER JOIN ")
                    .append(BaselineTable.table).append(" ON ").append(BaselineTable.BaselineColumns.idColumn)
                    .append("=").append(TagDao.TagColumns.ownerIdColumn)
                    .append(" INNER JOIN ")
                    .append(JoinedTable.table).append(" ON ").append(JoinedTable.Columns.indexColumn)
                    .append("=").append(TagDao.TagColumns.codeColumn)
                    .append(" AND ").append(JoinedTable.Columns.sectionIdColumn)
                    .append("=").append(question.getSectionId()).append(" AND ")
                    .append(JoinedTable.Columns.pageIdColumn)
                    .append("=").append(question.getPageId())
                    .append(" WHERE ").append(BaselineTable.BaselineColumns.resultIdColumn)
                    .append("=").append(response.getParentId())
                    .append(" ORDER BY ").append(idColumn).append(" DESC LIMIT 1");
            Cursor cursor = QueryRunner.rawQuery(context, sql.toString());
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                result = cursor.getLong(0);
            }
            cursor.close();
        }

        long result2 = -1;
        Column tmColumn = ProjectTable.ProjectColumns.textColumn;
        StringBuilder sql = new StringBuilder();
        // Takes the highest project value among active rows for the response's remote id whose
        // survey appears in JoinedTable for the same section and page.
        sql.append(" SELECT ").append(tmColumn).append(" FROM ")
                .append(ProjectTable.table).append(" INNER JOIN ")
                .append(JoinedTable.table).append(" ON ")
                .append(JoinedTable.Columns.surveyIdColumn).append("=")
                .append(ProjectTable.ProjectColumns.surveyIdColumn).append(" AND ")
                .append(JoinedTable.Columns.sectionIdColumn).append("=").append(question.getSectionId())
                .append(" AND ").append(JoinedTable.Columns.pageIdColumn).append("=").append(question.getPageId())
                .append(" WHERE ").append(ProjectTable.ProjectColumns.remoteIdColumn).append("=").append(response.getRemoteId())
                .append(" AND ").append(ProjectTable.ProjectColumns.activeColumn).append("=1")
                .append(" ORDER BY ").append(tmColumn).append(" DESC LIMIT 1");
        Cursor cursor = QueryRunner.rawQuery(context, sql.toString());
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            result2 = cursor.getLong(0);
        }
        cursor.close();
        // Keeps the larger of the two maxima.
        if (result2 > result) {
            result = result2;
        }
        return result + 1;
    }
}
