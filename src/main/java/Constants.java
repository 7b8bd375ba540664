final class Constants {

    /**
     * This is a mutable static default of 30; nothing in src reads it.
     */
    public static int speed = 30;

    /**
     * Paint ticks the timed loading bar takes to fill; it stops at 92 px until loading ends.
     */
    static int loadDuration = 30;

}
