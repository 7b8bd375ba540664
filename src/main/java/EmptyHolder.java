/**
 * A final class that declares no fields, methods or constructors.
 */
final class EmptyHolder {

}
