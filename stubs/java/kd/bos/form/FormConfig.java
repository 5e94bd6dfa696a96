package kd.bos.form;

import kd.bos.dataentity.entity.LocaleString;

/** Stand-in for the host platform's FormConfig: the cached configuration (caption) of a form. */
public class FormConfig {

    private final LocaleString caption;

    FormConfig(LocaleString caption) {
        this.caption = caption;
    }

    public LocaleString getCaption() {
        return caption;
    }
}
