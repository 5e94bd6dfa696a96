package kd.bos.form;

/** Stand-in for the host platform's IFormView: the view operations a form plugin calls. */
public interface IFormView {

    FormShowParameter getFormShowParameter();

    void setVisible(Boolean visible, String... keys);

    void showErrorNotification(String message);

    void showForm(FormShowParameter parameter);

    void returnDataToParent(Object returnData);

    void close();
}
