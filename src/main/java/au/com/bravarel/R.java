package au.com.bravarel;

public final class R {
    public static final class attr {
        /** Angle between menu items in degrees. Must be a floating point value. **/
        public static final int angleDelta=0x7f010073;
        /** Radial distance from center of control for sub buttons in pixels. Must be a dimension value. **/
        public static final int arcLength=0x7f010071;
        /** Drawable for the menu button. **/
        public static final int menuImage=0x7f010070;
        /** Angle of the first menu item in degrees. Must be a floating point value. **/
        public static final int startAngle=0x7f010072;
    }
    public static final class layout {
        public static final int main=0x7f030038;
    }
    public static final class string {
        public static final int app_name=0x7f05002f;
    }
    public static final class styleable {
        /** Attributes that can be used with a PathosMenu.

         <p>Includes the following attributes:</p>

        <table>
<colgroup align="left" />
<colgroup align="left" />
<tr><th>Attribute</th><th>Description</th></tr>
<tr><td><code>{@link #PathosMenu_angleDelta au.com.bravarel:angleDelta}</code></td><td> Angle between menu items in degrees </td></tr>
<tr><td><code>{@link #PathosMenu_arcLength au.com.bravarel:arcLength}</code></td><td> Radial distance from center of control for sub buttons in pixels </td></tr>
<tr><td><code>{@link #PathosMenu_menuImage au.com.bravarel:menuImage}</code></td><td> Drawable for the menu button </td></tr>
<tr><td><code>{@link #PathosMenu_startAngle au.com.bravarel:startAngle}</code></td><td> Angle of the first menu item in degrees </td></tr>
</table>
         @see #PathosMenu_angleDelta
         @see #PathosMenu_arcLength
         @see #PathosMenu_menuImage
         @see #PathosMenu_startAngle
         */
        public static final int[] PathosMenu={
            0x7f010070, 0x7f010071,
            0x7f010072, 0x7f010073
        };
        /**
		  <p>This symbol is the offset where the {@link au.com.bravarel.R.attr#angleDelta}
		  attribute's value can be found in the {@link #PathosMenu} array.
		  @attr name au.com.bravarel:angleDelta
		*/
        public static final int PathosMenu_angleDelta = 3;
        /**
		  <p>This symbol is the offset where the {@link au.com.bravarel.R.attr#arcLength}
		  attribute's value can be found in the {@link #PathosMenu} array.
		  @attr name au.com.bravarel:arcLength
		*/
        public static final int PathosMenu_arcLength = 1;
        /**
		  <p>This symbol is the offset where the {@link au.com.bravarel.R.attr#menuImage}
		  attribute's value can be found in the {@link #PathosMenu} array.
		  @attr name au.com.bravarel:menuImage
		*/
        public static final int PathosMenu_menuImage = 0;
        /**
		  <p>This symbol is the offset where the {@link au.com.bravarel.R.attr#startAngle}
		  attribute's value can be found in the {@link #PathosMenu} array.
		  @attr name au.com.bravarel:startAngle
		*/
        public static final int PathosMenu_startAngle = 2;
    };
};
