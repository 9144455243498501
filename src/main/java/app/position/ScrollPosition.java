package app.position;

/**
 * A reading position that survives font and layout changes: the top of the page, or a point
 * between a start and an end element given as the percent of the gap above the end element.
 */
public class ScrollPosition {
    private boolean atTop = false;
    private String startId = null;
    private String endId = null;
    /**
     * E.g. start at y 100, end at 200, percent 25: the point is 25 above the end, at 175.
     */
    private int percent = 0;
    private int scrollY = 0;
    /**
     * A scrollY greater than previousScrollY means the reader scrolled down.
     */
    private int previousScrollY = 0;

    public ScrollPosition() {
    }

    /**
     * The position with the verse at the top of the page.
     */
    public ScrollPosition(String verse) {
        // atTop stays false, so the verse, not the page top, is the position.
        this.startId = verse;
        this.endId = verse;
    }

    public boolean isAtTop() {
        return atTop;
    }

    public void setAtTop(boolean atTop) {
        this.atTop = atTop;
    }

    public String getStartId() {
        return startId;
    }

    public void setStartId(String startId) {
        this.startId = startId;
    }

    public String getEndId() {
        return endId;
    }

    public void setEndId(String endId) {
        this.endId = endId;
    }

    public int getPercent() {
        return percent;
    }

    public void setPercent(int percent) {
        this.percent = percent;
    }

    /**
     * The scroll offset in screen pixels when the position was taken; with the previous offset it
     * tells the listener which way the reader scrolled.
     */
    public int getScrollY() {
        return scrollY;
    }

    public void setScrollY(int scrollY) {
        this.scrollY = scrollY;
    }

    public int getPreviousScrollY() {
        return previousScrollY;
    }

    public void setPreviousScrollY(int previousScrollY) {
        this.previousScrollY = previousScrollY;
    }
}
