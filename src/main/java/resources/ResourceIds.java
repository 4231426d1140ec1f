/*
 * Holds integer resource identifiers grouped by kind in nested holder classes, plus attribute
 * arrays with matching position fields. Every class here has a private constructor and only static
 * members, so none can be instantiated from outside. In Styleable, each field named after an array
 * with a _N suffix holds the position N of an entry in that array, and several array values repeat
 * the values of Attr fields.
 */
package resources;

public final class ResourceIds {

    private ResourceIds() {
    }

    /**
     * Several of these values are repeated literally in the Styleable arrays. For example,
     * 2130903084 of attr_7f03002c is the last entry of colorItemAttrs, so changing one without the
     * other makes them disagree.
     */
    public static final class Attr {

        public static int attr_7f03002c = 2130903084;
        public static int attr_7f030082 = 2130903170;
        public static int attr_7f030084 = 2130903172;
        public static int attr_7f030085 = 2130903173;
        public static int attr_7f030086 = 2130903174;
        public static int attr_7f030087 = 2130903175;
        public static int attr_7f030088 = 2130903176;
        public static int attr_7f030089 = 2130903177;
        public static int attr_7f03008a = 2130903178;
        public static int attr_7f03008b = 2130903179;
        public static int attr_7f03008c = 2130903180;
        public static int attr_7f030170 = 2130903408;

        private Attr() {
        }
    }

    /**
     * As in every holder here, the fields are public static but not final, so they can be
     * reassigned at run time and readers get whatever value is current.
     */
    public static final class Bool {

        public static int bool_7f050062 = 2131034210;
        public static int bool_7f050063 = 2131034211;
        public static int bool_7f050072 = 2131034226;
        public static int bool_7f050074 = 2131034228;

        private Bool() {
        }
    }

    /**
     * Values run consecutively within each block: 2131099726 to 2131099732, then 2131099763 to
     * 2131099777.
     */
    public static final class Color2 {

        public static int color_7f06004e = 2131099726;
        public static int color_7f06004f = 2131099727;
        public static int color_7f060050 = 2131099728;
        public static int color_7f060051 = 2131099729;
        public static int color_7f060052 = 2131099730;
        public static int color_7f060053 = 2131099731;
        public static int color_7f060054 = 2131099732;
        public static int color_7f060073 = 2131099763;
        public static int color_7f060074 = 2131099764;
        public static int color_7f060075 = 2131099765;
        public static int color_7f060076 = 2131099766;
        public static int color_7f060077 = 2131099767;
        public static int color_7f060078 = 2131099768;
        public static int color_7f060079 = 2131099769;
        public static int color_7f06007a = 2131099770;
        public static int color_7f06007b = 2131099771;
        public static int color_7f06007c = 2131099772;
        public static int color_7f06007d = 2131099773;
        public static int color_7f06007e = 2131099774;
        public static int color_7f06007f = 2131099775;
        public static int color_7f060080 = 2131099776;
        public static int color_7f060081 = 2131099777;

        private Color2() {
        }
    }

    /**
     * Twelve consecutive identifiers, 2131165635 through 2131165646, one per field in name order.
     */
    public static final class Dimen {

        public static int dimen_7f0701c3 = 2131165635;
        public static int dimen_7f0701c4 = 2131165636;
        public static int dimen_7f0701c5 = 2131165637;
        public static int dimen_7f0701c6 = 2131165638;
        public static int dimen_7f0701c7 = 2131165639;
        public static int dimen_7f0701c8 = 2131165640;
        public static int dimen_7f0701c9 = 2131165641;
        public static int dimen_7f0701ca = 2131165642;
        public static int dimen_7f0701cb = 2131165643;
        public static int dimen_7f0701cc = 2131165644;
        public static int dimen_7f0701cd = 2131165645;
        public static int dimen_7f0701ce = 2131165646;

        private Dimen() {
        }
    }

    /**
     * The fields are not in numeric order: the first two hold the largest values, 2131231420 and
     * 2131231424, and the rest ascend from 2131230776. Declaration order does not affect any
     * value.
     */
    public static final class Drawable2 {

        public static int drawable_7f0802bc = 2131231420;
        public static int drawable_7f0802c0 = 2131231424;

        public static int drawable_7f080038 = 2131230776;
        public static int drawable_7f08003a = 2131230778;
        public static int drawable_7f08003b = 2131230779;
        public static int drawable_7f080041 = 2131230785;
        public static int drawable_7f080042 = 2131230786;
        public static int drawable_7f08004e = 2131230798;
        public static int drawable_7f080052 = 2131230802;
        public static int drawable_7f0800a6 = 2131230886;
        public static int drawable_7f080134 = 2131231028;
        public static int drawable_7f080157 = 2131231063;
        public static int drawable_7f080158 = 2131231064;
        public static int drawable_7f08018c = 2131231116;
        public static int drawable_7f08018f = 2131231119;
        public static int drawable_7f0801b9 = 2131231161;
        public static int drawable_7f0801ba = 2131231162;
        public static int drawable_7f080203 = 2131231235;
        public static int drawable_7f080209 = 2131231241;
        public static int drawable_7f08020a = 2131231242;
        public static int drawable_7f08020b = 2131231243;
        public static int drawable_7f080232 = 2131231282;
        public static int drawable_7f080233 = 2131231283;
        public static int drawable_7f0802a6 = 2131231398;
        public static int drawable_7f0802a7 = 2131231399;
        public static int drawable_7f0802a8 = 2131231400;
        public static int drawable_7f0802ae = 2131231406;
        public static int drawable_7f0802af = 2131231407;

        private Drawable2() {
        }
    }

    public static final class Id {

        public static int id_7f090004 = 2131296260;

        private Id() {
        }
    }

    /**
     * This holder is named Integer, so inside ResourceIds an unqualified Integer means this class,
     * not java.lang.Integer; the wrapper type needs its qualified name there.
     */
    public static final class Integer {

        public static int integer_7f0a0096 = 2131361942;
        public static int integer_7f0a0097 = 2131361943;
        public static int integer_7f0a009a = 2131361946;
        public static int integer_7f0a009b = 2131361947;
        public static int integer_7f0a009c = 2131361948;
        public static int integer_7f0a009d = 2131361949;

        private Integer() {
        }
    }

    public static final class Layout {

        public static int layout_7f0d03ae = 2131559342;

        private Layout() {
        }
    }

    /**
     * Seven identifiers in two consecutive runs: 2131624174 to 2131624178, and 2131624283 to
     * 2131624284.
     */
    public static final class Raw {

        public static int raw_7f0e00ee = 2131624174;
        public static int raw_7f0e00ef = 2131624175;
        public static int raw_7f0e00f0 = 2131624176;
        public static int raw_7f0e00f1 = 2131624177;
        public static int raw_7f0e00f2 = 2131624178;
        public static int raw_7f0e015b = 2131624283;
        public static int raw_7f0e015c = 2131624284;

        private Raw() {
        }
    }

    /**
     * Position fields come before the arrays they index; position N selects entry N. For example,
     * fontAttrs_5 = 5 picks 2130903170, the first entry after the five leading ones.
     */
    public static final class Styleable {

        public static int gradientAttrs_3 = 3;
        public static int gradientAttrs_4 = 4;
        public static int gradientAttrs_5 = 5;
        public static int gradientAttrs_6 = 6;
        public static int gradientAttrs_7 = 7;
        public static int gradientAttrs_8 = 8;
        public static int gradientAttrs_9 = 9;
        public static int gradientAttrs_10 = 10;
        public static int gradientAttrs_11 = 11;
        /**
         * Declared without an initializer, so it holds the default 0, the first position, as every
         * _0 field here does.
         */
        public static int gradientItemAttrs_0;
        public static int gradientItemAttrs_1 = 1;

        /**
         * Position 0 of colorItemAttrs and position 0 of gradientItemAttrs hold the same
         * identifier, 16843173.
         */
        public static int colorItemAttrs_0;
        public static int colorItemAttrs_1 = 1;
        public static int colorItemAttrs_2 = 2;
        /**
         * appOnlyAttrs positions 0 to 5 map to 2130903172 through 2130903177, the values of
         * attr_7f030084 to attr_7f030089.
         */
        public static int appOnlyAttrs_0;
        public static int appOnlyAttrs_1 = 1;
        public static int appOnlyAttrs_2 = 2;
        public static int appOnlyAttrs_3 = 3;
        public static int appOnlyAttrs_4 = 4;
        public static int appOnlyAttrs_5 = 5;
        /**
         * Positions 0 to 4 of fontAttrs hold 16844082 to 16844144. Positions 5 to 9 hold values
         * also found in Attr, such as 2130903408 at position 9, the value of attr_7f030170.
         */
        public static int fontAttrs_0;
        public static int fontAttrs_1 = 1;
        public static int fontAttrs_2 = 2;
        public static int fontAttrs_3 = 3;
        public static int fontAttrs_4 = 4;
        public static int fontAttrs_5 = 5;
        public static int fontAttrs_6 = 6;
        public static int fontAttrs_7 = 7;
        public static int fontAttrs_8 = 8;
        public static int fontAttrs_9 = 9;
        /**
         * gradientAttrs positions 0 to 2 are declared here, after 3 to 11 above; together they
         * cover all twelve entries of gradientAttrs.
         */
        public static int gradientAttrs_0;
        public static int gradientAttrs_1 = 1;
        public static int gradientAttrs_2 = 2;

        // framework color and alpha attributes plus one app attribute
        public static int[] colorItemAttrs = {
                16843173, 16843551, 2130903084
        };

        // app attributes only
        public static int[] appOnlyAttrs = {
                2130903172, 2130903173, 2130903174, 2130903175, 2130903176, 2130903177
        };

        // framework font attributes followed by app attributes
        public static int[] fontAttrs = {
                16844082, 16844083, 16844095, 16844143, 16844144, 2130903170, 2130903178, 2130903179,
                2130903180, 2130903408
        };

        // framework gradient attributes
        public static int[] gradientAttrs = {
                16843165, 16843166, 16843169, 16843170, 16843171, 16843172, 16843265, 16843275,
                16844048, 16844049, 16844050, 16844051
        };

        // framework color and offset attributes
        public static int[] gradientItemAttrs = {
                16843173, 16844052
        };

        /**
         * Each array below is in ascending order. Inserting a value shifts every later position,
         * so the matching _N fields have to be renumbered with it.
         */
        private Styleable() {
        }
    }
}
