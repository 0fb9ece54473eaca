/*
 * Declares five empty public nested classes that hold no fields or methods.
 */
package com.melnovio.common.app;

public class ReservedTypes {
    public static class ReservedTypeA {
    }

    public static class ReservedTypeB {
    }

    public static class ReservedTypeC {
    }

    public static class ReservedTypeD {
    }

    public static class ReservedTypeE {
    }
}
