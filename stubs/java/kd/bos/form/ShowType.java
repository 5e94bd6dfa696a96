package kd.bos.form;

/** Stand-in for the host platform's ShowType: how a form is shown. */
public enum ShowType {
    Modal,
    MainNewTabPage
}
