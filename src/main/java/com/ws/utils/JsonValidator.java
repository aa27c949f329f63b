/*
 * Declares JSON validation rules as a tree of element requirements; no method here applies them to
 * a document.
 */
package com.ws.utils;

import java.util.LinkedList;

public class JsonValidator {

    private static final String TAG = JsonValidator.class.getSimpleName();

    /**
     * The default rules are an optional "name" of type 0, and an optional "user" element of type 2
     * whose child "name" is required, with a maximum length of 6. The lists are filled by instance
     * initializers of anonymous subclasses.
     */
    public Validator validator = new Validator(new LinkedList<ElemReq>() {
        {
            add(new ElemReq(false, 0, "name"));
            add(new ElemReq(false, "user",
                    new LinkedList<ElemReq>() {{
                        add(new ElemReq(true, "name", 6));
                    }}));
        }
    });

    public static class Validator {
        LinkedList<ElemReq> elements = new LinkedList<>();

        /**
         * Rejects null; the list itself is kept, not copied.
         */
        public Validator(LinkedList<ElemReq> reqElems) {
            if (reqElems == null)
                throw new IllegalArgumentException("Please build JsonUtil.Validator with non-null LinkedList<ElemReq>.");
            elements = reqElems;
        }
    }

    public static class ElemReq {
        public boolean required;
        public int type;
        public String name;
        public int maxLength;
        public LinkedList<ElemReq> children;

        public ElemReq(boolean required, int type, String name) {
            this.required = required;
            this.type = type;
            this.name = name;
        }

        /**
         * Fixes type to 4; children stay null.
         */
        public ElemReq(boolean required, String name, int maxLength) {
            this.required = required;
            this.type = 4;
            this.name = name;
            this.maxLength = maxLength;
        }

        /**
         * Fixes type to 2; maxLength stays 0.
         */
        public ElemReq(boolean required, String name, LinkedList<ElemReq> children) {
            this.required = required;
            this.type = 2;
            this.name = name;
            this.children = children;
        }
    }

}
