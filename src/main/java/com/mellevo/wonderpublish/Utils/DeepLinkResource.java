package com.mellevo.wonderpublish.Utils;

/**
 * What a resolved deep link points at (DeepLinkResolver fills it): the book, the chapter and the
 * resource, with the resource's details as the server gave them. The home screen picks the screen
 * from getResourceType(): "BOOKDETAILS"/"CHAPTERLIST" (book details), "AUDIOLINK" (an audio
 * channel link), or a resource type such as "Multiple Choice Questions", "Notes",
 * "Reference Web Links" and "Reference Videos". Text fields are never null: an absent value is "".
 */
public class DeepLinkResource {

    private String bookId = "";
    private String chapterId = "";
    private String chapterName = "";
    private String selectedChapter = "";
    private String resourceId = "";
    private String resourceType = "";
    private String resourceLink = "";
    private String resourceDetails = "";
    private String link = "";
    private String deepLink = "";
    private String toScreen = "";
    private String startDate = "";
    private String endDate = "";
    private String quizJson = "";
    private String ebookFlag = "false";
    private String videoType = "";
    private String videoTitle = "";
    private String videoBookId = "";

    private static String orEmpty(String value) {
        return value == null ? "" : value;
    }

    public String getBookId() {
        return bookId;
    }

    public void setBookId(String bookId) {
        this.bookId = orEmpty(bookId);
    }

    public String getChapterId() {
        return chapterId;
    }

    public void setChapterId(String chapterId) {
        this.chapterId = orEmpty(chapterId);
    }

    /**
     * The chapter's name, or for a resource the name shown as the reader's or quiz's title.
     */
    public String getChapterName() {
        return chapterName;
    }

    public void setChapterName(String chapterName) {
        this.chapterName = orEmpty(chapterName);
    }

    /**
     * The chapter's index in the book (the link's chapterIndex), as text; "" when the link has
     * none.
     */
    public String getSelectedChapter() {
        return selectedChapter;
    }

    public void setSelectedChapter(String selectedChapter) {
        this.selectedChapter = orEmpty(selectedChapter);
    }

    public String getResourceId() {
        return resourceId;
    }

    public void setResourceId(String resourceId) {
        this.resourceId = orEmpty(resourceId);
    }

    public String getResourceType() {
        return resourceType;
    }

    public void setResourceType(String resourceType) {
        this.resourceType = orEmpty(resourceType);
    }

    /**
     * The resource's own link (resLink): the file of a reading resource.
     */
    public String getResourceLink() {
        return resourceLink;
    }

    public void setResourceLink(String resourceLink) {
        this.resourceLink = orEmpty(resourceLink);
    }

    /**
     * The resource's details as one JSON object in text form (fileType, testResultDate …).
     */
    public String getResourceDetails() {
        return resourceDetails;
    }

    public void setResourceDetails(String resourceDetails) {
        this.resourceDetails = orEmpty(resourceDetails);
    }

    /**
     * The address a web-link resource opens.
     */
    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = orEmpty(link);
    }

    /**
     * The deep link itself, as received.
     */
    public String getDeepLink() {
        return deepLink;
    }

    public void setDeepLink(String deepLink) {
        this.deepLink = orEmpty(deepLink);
    }

    /**
     * The screen the link was shared from (the link's fromScreen), e.g. "indVideos".
     */
    public String getToScreen() {
        return toScreen;
    }

    public void setToScreen(String toScreen) {
        this.toScreen = orEmpty(toScreen);
    }

    /**
     * A timed test's start, as the server writes it ("2020-01-31 13#45#00"); "" for an untimed
     * resource.
     */
    public String getStartDate() {
        return startDate;
    }

    public void setStartDate(String startDate) {
        this.startDate = orEmpty(startDate);
    }

    public String getEndDate() {
        return endDate;
    }

    public void setEndDate(String endDate) {
        this.endDate = orEmpty(endDate);
    }

    /**
     * The quiz's details in JSON text, kept as the quiz instructions.
     */
    public String getQuizJson() {
        return quizJson;
    }

    public void setQuizJson(String quizJson) {
        this.quizJson = orEmpty(quizJson);
    }

    /**
     * "true" when the resource belongs to an e-book.
     */
    public String getEbookFlag() {
        return ebookFlag;
    }

    public void setEbookFlag(String ebookFlag) {
        this.ebookFlag = ebookFlag == null ? "false" : ebookFlag;
    }

    /**
     * For a video: the player it needs (the resource's videoPlayer; "custom" for the app's own
     * player), which the home screen hands on as the video link kind.
     */
    public String getVideoType() {
        return videoType;
    }

    public void setVideoType(String videoType) {
        this.videoType = orEmpty(videoType);
    }

    /**
     * For a video: its reference (the resource's resLink), which the player opens.
     */
    public String getVideoTitle() {
        return videoTitle;
    }

    public void setVideoTitle(String videoTitle) {
        this.videoTitle = orEmpty(videoTitle);
    }

    /**
     * For a video: the video resource with its book id and tags, as JSON text, which the player
     * takes as the chapter detail.
     */
    public String getVideoBookId() {
        return videoBookId;
    }

    public void setVideoBookId(String videoBookId) {
        this.videoBookId = orEmpty(videoBookId);
    }
}
