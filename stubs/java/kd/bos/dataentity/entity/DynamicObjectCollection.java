package kd.bos.dataentity.entity;

import java.util.ArrayList;

/** Stand-in for the host platform's collection of entity rows. */
public class DynamicObjectCollection extends ArrayList<DynamicObject> {

    private static final long serialVersionUID = 1L;
}
