final class Constants {

    /**
     * This is a mutable static default of 30, shared by every reader.
     */
    public static int speed = 30;

}
