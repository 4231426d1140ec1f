/*
 * Holds integer identifiers grouped by kind in nested static holder classes, read by qualified
 * name such as ResourceIds.ColorIds.colorA; nothing is computed and there are no methods. The only
 * shared state is the static fields, which Java sets when each nested class is first used. Because
 * the fields are public and not final, they are not compile-time constants: they cannot serve as
 * switch case labels, and an assignment anywhere changes the value every later reader sees.
 */
package app.resources;

/**
 * The application's resource IDs
 */
public final class ResourceIds {
    /**
     * The private constructor blocks instances; the outer class only scopes the nested holders.
     */
    private ResourceIds() {
    }

    /**
     * The attr resources IDs
     */
    public static final class AttrIds {
        /**
         * Values rise with the letters and are distinct. Several are repeated as literals in the
         * Styleable arrays: attrA in styleableAttrsA, attrC through attrH in styleableAttrsE, and
         * attrB with attrI through attrL in styleableAttrsL. Those arrays hold copies, not
         * references, so a value changed here must be changed there too.
         */
        public static int attrA = 2130903084;
        public static int attrB = 2130903170;
        public static int attrC = 2130903172;
        public static int attrD = 2130903173;
        public static int attrE = 2130903174;
        public static int attrF = 2130903175;
        public static int attrG = 2130903176;
        public static int attrH = 2130903177;
        public static int attrI = 2130903178;
        public static int attrJ = 2130903179;
        public static int attrK = 2130903180;
        public static int attrL = 2130903408;

        /**
         * Every holder in this class has a private constructor like this one, since all its
         * members are static.
         */
        private AttrIds() {
        }
    }

    /**
     * The bool resources IDs
     */
    public static final class BoolIds {
        public static int boolA = 2131034210;
        public static int boolB = 2131034211;
        public static int boolC = 2131034226;
        public static int boolD = 2131034228;

        private BoolIds() {
        }
    }

    /**
     * The color resources IDs
     */
    public static final class ColorIds {
        /**
         * The values form two runs of consecutive numbers, colorA through colorG and colorH
         * through colorV, and field order follows value order.
         */
        public static int colorA = 2131099726;
        public static int colorB = 2131099727;
        public static int colorC = 2131099728;
        public static int colorD = 2131099729;
        public static int colorE = 2131099730;
        public static int colorF = 2131099731;
        public static int colorG = 2131099732;
        public static int colorH = 2131099763;
        public static int colorI = 2131099764;
        public static int colorJ = 2131099765;
        public static int colorK = 2131099766;
        public static int colorL = 2131099767;
        public static int colorM = 2131099768;
        public static int colorN = 2131099769;
        public static int colorO = 2131099770;
        public static int colorP = 2131099771;
        public static int colorQ = 2131099772;
        public static int colorR = 2131099773;
        public static int colorS = 2131099774;
        public static int colorT = 2131099775;
        public static int colorU = 2131099776;
        public static int colorV = 2131099777;

        private ColorIds() {
        }
    }

    /**
     * The dimen resources IDs
     */
    public static final class DimenIds {
        /**
         * OtherResourceIds has a nested class of the same name with different values, e.g. dimenA
         * is 2131165635 here and 2131165268 there. Importing both nested classes by simple name
         * fails to compile, so one of them must be qualified with its outer class; the same holds
         * for DrawableIds and IdIds.
         */
        public static int dimenA = 2131165635;
        public static int dimenB = 2131165636;
        public static int dimenC = 2131165637;
        public static int dimenD = 2131165638;
        public static int dimenE = 2131165639;
        public static int dimenF = 2131165640;
        public static int dimenG = 2131165641;
        public static int dimenH = 2131165642;
        public static int dimenI = 2131165643;
        public static int dimenJ = 2131165644;
        public static int dimenK = 2131165645;
        public static int dimenL = 2131165646;

        private DimenIds() {
        }
    }

    /**
     * The drawable resources IDs
     */
    public static final class DrawableIds {
        /**
         * Names continue past Z as A2 and B2, keeping value order.
         */
        public static int drawableA = 2131230776;
        public static int drawableB = 2131230778;
        public static int drawableC = 2131230779;
        public static int drawableD = 2131230785;
        public static int drawableE = 2131230786;
        public static int drawableF = 2131230798;
        public static int drawableG = 2131230802;
        public static int drawableH = 2131230886;
        public static int drawableI = 2131231028;
        public static int drawableJ = 2131231063;
        public static int drawableK = 2131231064;
        public static int drawableL = 2131231116;
        public static int drawableM = 2131231119;
        public static int drawableN = 2131231161;
        public static int drawableO = 2131231162;
        public static int drawableP = 2131231235;
        public static int drawableQ = 2131231241;
        public static int drawableR = 2131231242;
        public static int drawableS = 2131231243;
        public static int drawableT = 2131231282;
        public static int drawableU = 2131231283;
        public static int drawableV = 2131231398;
        public static int drawableW = 2131231399;
        public static int drawableX = 2131231400;
        public static int drawableY = 2131231406;
        public static int drawableZ = 2131231407;
        public static int drawableA2 = 2131231420;
        public static int drawableB2 = 2131231424;

        private DrawableIds() {
        }
    }

    /**
     * The id resources IDs
     */
    public static final class IdIds {
        /**
         * The only field in this holder; its name also appears in OtherResourceIds.IdIds with a
         * different value.
         */
        public static int idA = 2131296260;

        private IdIds() {
        }
    }

    /**
     * The layout resources IDs
     */
    public static final class LayoutIds {
        public static int layoutA = 2131361942;
        public static int layoutB = 2131361943;
        public static int layoutC = 2131361946;
        public static int layoutD = 2131361947;
        public static int layoutE = 2131361948;
        public static int layoutF = 2131361949;

        private LayoutIds() {
        }
    }

    /**
     * The menu resources IDs
     */
    public static final class MenuIds {
        public static int menuA = 2131559342;

        private MenuIds() {
        }
    }

    /**
     * The string resources IDs
     */
    public static final class StringIds {
        public static int stringA = 2131624174;
        public static int stringB = 2131624175;
        public static int stringC = 2131624176;
        public static int stringD = 2131624177;
        public static int stringE = 2131624178;
        public static int stringF = 2131624283;
        public static int stringG = 2131624284;

        private StringIds() {
        }
    }

    /**
     * The styleable resources IDs
     */
    public static final class Styleable {
        /**
         * The index fields run from 0 to 11, and several value fields share a number, e.g.
         * styleableValueB, F, M and X are all 0. Used as an array position, a number must be below
         * the length of the array it reads: 11 fits only styleableAttrsW, which has 12 entries,
         * while styleableAttrsJ has two, so only 0 and 1 fit it.
         */
        public static int styleableIndexA = 3;
        public static int styleableIndexB = 4;
        public static int styleableIndexC = 5;
        public static int styleableIndexD = 6;
        public static int styleableIndexE = 7;
        public static int styleableIndexF = 8;
        public static int styleableIndexG = 9;
        public static int styleableIndexH = 10;
        public static int styleableIndexI = 11;
        public static int styleableIndexK = 0;
        public static int styleableValueB = 0;
        public static int styleableValueF = 0;
        public static int styleableValueM = 0;
        public static int styleableValueX = 0;
        public static int styleableValueC = 1;
        public static int styleableValueD = 2;
        public static int styleableValueG = 1;
        public static int styleableValueH = 2;
        public static int styleableValueI = 3;
        public static int styleableValueJ = 4;
        public static int styleableValueK = 5;
        public static int styleableValueL = 1;
        public static int styleableValueN = 1;
        public static int styleableValueO = 2;
        public static int styleableValueP = 3;
        public static int styleableValueQ = 4;
        public static int styleableValueR = 5;
        public static int styleableValueS = 6;
        public static int styleableValueT = 7;
        public static int styleableValueU = 8;
        public static int styleableValueV = 9;
        public static int styleableValueY = 1;
        public static int styleableValueZ = 2;
        /**
         * Each array lists its numbers in ascending order. The arrays are public and mutable, so
         * writing an element, such as styleableAttrsE[0], changes it for every reader without
         * reassigning the field.
         */
        public static int[] styleableAttrsA = {16843173, 16843551, 2130903084};
        public static int[] styleableAttrsE = {2130903172, 2130903173, 2130903174, 2130903175, 2130903176, 2130903177};
        public static int[] styleableAttrsJ = {16843173, 16844052};
        public static int[] styleableAttrsL = {16844082, 16844083, 16844095, 16844143, 16844144, 2130903170, 2130903178, 2130903179, 2130903180, 2130903408};
        public static int[] styleableAttrsW = {16843165, 16843166, 16843169, 16843170, 16843171, 16843172, 16843265, 16843275, 16844048, 16844049, 16844050, 16844051};

        private Styleable() {
        }
    }
}
