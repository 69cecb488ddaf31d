// Stand-in for the secured preference store library's recovery handler; the stand-in store has
// no keys to lose, so there is nothing to recover.
package devliving.online.securedpreferencestore;

public class DefaultRecoveryHandler {
}
