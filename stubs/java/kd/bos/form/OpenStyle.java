package kd.bos.form;

/** Stand-in for the host platform's OpenStyle: the show type of a form being opened. */
public class OpenStyle {

    private ShowType showType;

    public ShowType getShowType() {
        return showType;
    }

    public void setShowType(ShowType showType) {
        this.showType = showType;
    }
}
