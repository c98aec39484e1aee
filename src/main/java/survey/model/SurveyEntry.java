package survey.model;

import android.annotation.SuppressLint;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class SurveyEntry {

    @SuppressLint("UseSparseArrays")
    private static Map<Integer, Status> statusByCode = new HashMap<>();

    static {
        statusByCode.put(0, Status.Incomplete);
        statusByCode.put(1, Status.Available);
    }

    public static Status statusFromCode(Integer code) {
        return statusByCode.get(code);
    }

    public static Integer codeFromStatus(Status status) {
        return Utils.keyOf(statusByCode, status);
    }

    public enum Status
    {
        Incomplete,
        Available
    }
    private long startTime;
    private long endTime;
    private String title;
    private long lastModified;
    private boolean hasData;
    private boolean enabled;
    private boolean required;
    private boolean visible;
    private int pageCount;
    private int questionCount;
    private boolean locked;
    private int currentPage;
    private int currentQuestion;
    private int lastAnswerIndex;
    private Status status;
    private String name;
    private String subtitle;
    private String url;
    private Integer version;
    private String checksum;
    private Long serverId;
    private String path;
    private boolean archived;

    public SurveyEntry()
    {
        this(0, 0, "", 0, false, false, false, false, 0, 0, false, false, -1, -1, -1, Status.Incomplete, "", null, null, null, null, null);
    }
    protected SurveyEntry(long startTime, long endTime, String title, long lastModified, boolean hasData, boolean enabled, boolean required, boolean visible, int pageCount, int questionCount, boolean locked, boolean archived, int currentPage, int currentQuestion, int lastAnswerIndex, Status status, String name, String subtitle, String url, Integer version, String checksum, String path) {
        this.startTime = startTime;
        this.endTime = endTime;
        this.title = title;
        this.lastModified = lastModified;
        this.hasData = hasData;
        this.enabled = enabled;
        this.required = required;
        this.visible = visible;
        this.pageCount = pageCount;
        this.questionCount = questionCount;
        this.locked = locked;
        this.archived = archived;
        this.currentPage = currentPage;
        this.currentQuestion = currentQuestion;
        this.lastAnswerIndex = lastAnswerIndex;
        this.status = status;
        this.name = name;
        this.subtitle = subtitle;
        this.url = url;
        this.version = version;
        this.checksum = checksum;
        this.path = path;
    }

    public void setName(String name) {
        if(name == null)
            this.name = "";
        else
            this.name = name;
    }
    public void setTitle(String title) {
        if(title == null)
            this.title = "";
        else
            this.title = title;
    }

    @Override
    public boolean equals(Object rhs){
        if(this == rhs)return true;
        if(!(rhs instanceof SurveyEntry))return false;
        SurveyEntry rhsForm = (SurveyEntry)rhs;
        if(!Utils.equalLongs(this.serverId,rhsForm.serverId))return false;
        if(!Utils.equalLongs(this.startTime,rhsForm.startTime))return false;
        if(!Utils.equalLongs(this.endTime,rhsForm.endTime))return false;
        if(!Utils.equalStrings(this.title,rhsForm.title))return false;
        if(!Utils.equalLongs(this.lastModified,rhsForm.lastModified))return false;
        if(!Utils.equalBooleans(this.hasData,rhsForm.hasData))return false;
        if(!Utils.equalBooleans(this.enabled,rhsForm.enabled))return false;
        if(!Utils.equalBooleans(this.required,rhsForm.required))return false;
        if(!Utils.equalBooleans(this.visible,rhsForm.visible))return false;
        if(!Utils.equalIntegers(this.pageCount,rhsForm.pageCount))return false;
        if(!Utils.equalIntegers(this.questionCount,rhsForm.questionCount))return false;
        if(!Utils.equalBooleans(this.locked,rhsForm.locked))return false;
        if(!Utils.equalBooleans(this.archived,rhsForm.archived))return false;
        if(!Utils.equalIntegers(this.currentPage,rhsForm.currentPage))return false;
        if(!Utils.equalIntegers(this.currentQuestion,rhsForm.currentQuestion))return false;
        if(!Utils.equalIntegers(this.lastAnswerIndex,rhsForm.lastAnswerIndex))return false;
        if(!(this.status == rhsForm.status))return false;
        if(!Utils.equalStrings(this.name,rhsForm.name))return false;
        if(!Utils.equalStrings(this.subtitle,rhsForm.subtitle))return false;
        if(!Utils.equalStrings(this.url,rhsForm.url))return false;
        if(!Utils.equalIntegers(this.version,rhsForm.version))return false;
        if(!Utils.equalStrings(this.checksum,rhsForm.checksum))return false;
        return Utils.equalStrings(this.path, rhsForm.path);
    }
    @Override
    public int hashCode() {
        return Arrays.hashCode(new Object[]{startTime, endTime, lastModified, hasData, enabled, required, visible, pageCount, questionCount, locked, archived, currentPage, currentQuestion, lastAnswerIndex, status});
    }
    public boolean isLocked() {
        return locked;
    }
    public boolean hasCurrentQuestion() {
        return -1 != currentQuestion;
    }
    public boolean isVisible() {
        return visible;
    }
    public boolean isArchived() {
        return archived;
    }
    public boolean hasLastAnswer() {
        return -1 != lastAnswerIndex;
    }
    public boolean isEnabled() {
        return enabled;
    }
    public boolean hasDataFlag() {
        return hasData;
    }
    public void setCurrentPage(int currentPageNumber) {
        currentPage=currentPageNumber;
    }
    public void setCurrentQuestion(int currentQuestion) {
        this.currentQuestion = currentQuestion;
    }
    public void setLastAnswerIndex(int i) {
        lastAnswerIndex=i;
    }
    public void setRequired(boolean required) {
        this.required = required;
    }
    public void setUrl(String url) {
        this.url = url;
    }
    public void setVersion(Integer version) {
        this.version = version;
    }
    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }
    public void setLocked(boolean locked) {
        this.locked = locked;
    }
    public void setPageCount(int pageCount) {
        this.pageCount = pageCount;
    }
    public void setVisible(boolean visible) {
        this.visible = visible;
    }
    public void setArchived(boolean archived) {
        this.archived = archived;
    }
    public void setQuestionCount(int questionCount) {
        this.questionCount = questionCount;
    }
    public void setServerId(Long serverId) {
        this.serverId = serverId;
    }
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
    public void setLastModified(long lastModified) {
        this.lastModified = lastModified;
    }
    public void setChecksum(String checksum) {
        this.checksum = checksum;
    }
    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }
    public void setStatus(Status status) {
        this.status = status;
    }
    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }
    public void clearCurrentPage() {
        currentPage = -1;
    }
    public void setPath(String path) {
        this.path = path;
    }
    public void clearCurrentQuestion() {
        currentQuestion = -1;
    }
    public void setHasData(boolean hasData)
    {
        this.hasData = hasData;
    }
    public void clearLastAnswer() {
        lastAnswerIndex = -1;
    }
    public int getCurrentPage() {
        return currentPage;
    }
    public int getCurrentQuestion() {
        return currentQuestion;
    }
    public int getLastAnswerIndex() {
        return lastAnswerIndex;
    }
    public String getUrl() {
        return url;
    }
    public Integer getVersion() {
        return version;
    }
    public String getSubtitle() {
        return subtitle;
    }
    public String getName() {
        return name;
    }
    public int getPageCount() {
        return pageCount;
    }
    public int getQuestionCount() {
        return questionCount;
    }
    public Long getServerId() {
        return serverId;
    }
    public long getLastModified() {
        return lastModified;
    }
    public String getChecksum() {
        return checksum;
    }
    public long getStartTime() {
        return startTime;
    }
    public String getTitle() {
        return title;
    }
    public Status getStatus() {
        return status;
    }
    public long getEndTime() {
        return endTime;
    }
    public String getPath() {
        return path;
    }
    public boolean hasName() {
        return 0 != name.length();
    }
    public boolean hasCurrentPage() {
        return -1 != currentPage;
    }
    public boolean isRequired() {
        return required;
    }
    public boolean isComplete() {
        return null!=subtitle && null!=url && null!=version;
    }
}
