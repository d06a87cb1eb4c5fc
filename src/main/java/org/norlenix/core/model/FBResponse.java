/*
 * Profile reply shape: name, email, id and a picture whose nested data holds a URL and a
 * silhouette flag; both nested objects start non-null.
 */
package org.norlenix.core.model;

public class FBResponse {

    public static class picture {
        public static class data {
            public String url;
            public boolean is_silhouette;
        }
        public data data = new data();
    }
    public String name;
    public String email;
    public picture picture = new picture();
    public String id;

}
