package app.util;

import java.util.UUID;

public class UuidUtils {

    public static String getRandUUID() {
        return UUID.randomUUID().toString().replace("-", "");
    }
}
