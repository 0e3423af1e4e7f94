package com.branelor.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ArrayUtil {
    public static List<String> toList(String... items) {
        return new ArrayList<String>(Arrays.asList(items));
    }
}
