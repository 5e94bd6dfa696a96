package kd.bos.context;

/**
 * Stand-in for the host's operation context: which app, form and operation a request runs. Nothing in this host
 * reads the context back, so what is set is not kept.
 */
public class OperationContext {

    public static void set(OperationContext oc) {
    }

    public void setAppId(String appId) {
    }

    public void setFormId(String formId) {
    }

    public void setFormName(String formName) {
    }

    public void setOpKey(String opKey) {
    }

    public void setOpMethod(String opMethod) {
    }
}
