package kd.bos.form.control;

/** Stand-in for the host platform's Button control. */
public class Button extends Control {

    public Button(String key) {
        super(key);
    }
}
