/*
 * Holds groups of integer ids in nested holder classes, one per kind of entry, each field a public
 * static int read by name from elsewhere. The fields are not final, so they are not compile-time
 * constants: a reader gets whatever value the field holds at that moment, and any code may
 * reassign one. None of the holders can be instantiated; they serve only as namespaces for their
 * static fields.
 */
package com.renlalio.common;

/**
 * Resource ids of this library.
 */
public final class AppResources {

    private AppResources() {
    } // prevent instantiation

    /**
     * Each nested holder has the same shape: a private constructor and a flat list of static int
     * fields, with no methods that validate or look up values.
     */
    public static final class IntegerRes {
        /**
         * Because the field is not final, the compiler does not inline its value into callers, so
         * every use is a field read and sees any later reassignment.
         */
        public static int entryA = 2131034171;
        public static int entryB = 2131034213;
        public static int entryC = 2131034224;
        public static int entryD = 2131034246;

        private IntegerRes() {
        }
    }

    public static final class DimenRes {
        public static int dimenA = 2131165621;
        public static int dimenB = 2131165622;
        public static int dimenC = 2131165623;
        public static int dimenD = 2131165624;
        public static int dimenE = 2131165625;
        public static int dimenF = 2131165698;
        public static int dimenG = 2131165777;
        public static int dimenH = 2131165779;

        private DimenRes() {
        }
    }

    /**
     * Declaration order has no effect on any value here; each field is independent and read by
     * name, so fields can be added or reordered without touching the others.
     */
    public static final class DrawableRes {
        public static int drawableCapA = 2131231419;
        public static int drawableCapB = 2131231427;
        public static int drawableCapC = 2131231513;
        public static int drawableCapD = 2131231514;
        public static int drawableCapE = 2131231516;
        public static int drawableA = 2131230799;
        public static int drawableB = 2131230822;
        public static int drawableC = 2131230826;
        public static int drawableD = 2131230847;
        public static int drawableE = 2131230851;
        public static int drawableF = 2131230939;
        public static int drawableG = 2131230940;
        public static int drawableH = 2131230941;
        public static int drawableI = 2131230987;
        public static int drawableJ = 2131230988;
        public static int drawableK = 2131231115;
        public static int drawableL = 2131231145;
        public static int drawableM = 2131231146;
        public static int drawableN = 2131231147;
        public static int drawableO = 2131231148;
        public static int drawableP = 2131231149;
        public static int drawableQ = 2131231260;
        public static int drawableR = 2131231261;
        public static int drawableS = 2131231265;
        public static int drawableT = 2131231266;
        public static int drawableU = 2131231276;
        public static int drawableV = 2131231277;
        public static int drawableW = 2131231279;
        public static int drawableX = 2131231328;
        public static int drawableY = 2131231336;
        public static int drawableZ = 2131231337;

        private DrawableRes() {
        }
    }

    /**
     * These values cannot serve as switch case labels, since Java requires constant expressions
     * there; code comparing an id against them has to use if/else chains.
     */
    public static final class IdRes {
        public static int idA = 2131361822;
        public static int idB = 2131361823;
        public static int idC = 2131361824;
        public static int idD = 2131361825;
        public static int idE = 2131361826;
        public static int idF = 2131361854;
        public static int idG = 2131361868;
        public static int idH = 2131361869;
        public static int idI = 2131361874;

        private IdRes() {
        }
    }

    public static final class LayoutRes {
        public static int layoutA = 2131492864;
        public static int layoutB = 2131492867;

        private LayoutRes() {
        }
    }

    public static final class StringRes2 {
        public static int stringA = 2131558745;
        public static int stringB = 2131558746;
        public static int stringC = 2131558747;
        public static int stringD = 2131558752;
        public static int stringE = 2131558753;
        public static int stringF = 2131558754;
        public static int stringG = 2131558755;
        public static int stringH = 2131558756;
        public static int stringI = 2131558757;
        public static int stringJ = 2131558758;
        public static int stringK = 2131558759;
        public static int stringL = 2131558760;
        public static int stringM = 2131558761;
        public static int stringN = 2131558785;
        public static int stringO = 2131559337;
        public static int stringP = 2131559339;

        private StringRes2() {
        }
    }

    /**
     * A single-field holder with the same non-final, non-instantiable shape as the others.
     */
    public static final class ArrayRes {
        public static int arrayA = 2131755008;

        private ArrayRes() {
        }
    }
}
