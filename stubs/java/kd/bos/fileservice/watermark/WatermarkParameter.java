package kd.bos.fileservice.watermark;

import java.awt.Color;
import java.io.InputStream;

/** Stand-in for the host platform's watermark settings: type (1 text, 2 picture, 3 both), text, picture and style. */
public final class WatermarkParameter {

    private Integer type;
    private String text;
    private InputStream image;
    private int rotation;
    private int size = 12;
    private float alpha = 0.1f;
    private Color color = Color.BLACK;

    private WatermarkParameter() {
    }

    public Integer getType() { return type; }
    public String getText() { return text; }
    public InputStream getImage() { return image; }
    public int getRotation() { return rotation; }
    public int getSize() { return size; }
    public float getAlpha() { return alpha; }
    public Color getColor() { return color; }

    /** Fluent builder of {@link WatermarkParameter}. */
    public static final class Builder {
        private final WatermarkParameter p = new WatermarkParameter();

        public Builder(Integer type, String text) {
            this(type, text, null);
        }

        public Builder(Integer type, String text, InputStream image) {
            p.type = type;
            p.text = text;
            p.image = image;
        }

        /** The mark is tiled over the whole page here, so the position is not kept. */
        public Builder setPosition(String position) { return this; }
        public Builder setRotation(int rotation) { p.rotation = rotation; return this; }
        public Builder setSize(int size) { p.size = size; return this; }
        public Builder setAlpha(float alpha) { p.alpha = alpha; return this; }
        public Builder setColor(Color color) { p.color = color; return this; }
        public Builder setImage(InputStream image) { p.image = image; return this; }

        public WatermarkParameter build() {
            return p;
        }
    }
}
