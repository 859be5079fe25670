package unnamed;

/**
 * Stand-in for the version query of the outside SMS billing SDK; the version only picks the
 * category and position numbers GameCanvas sends with a billing request.
 */
public class ItemCatalog {
   public static int getVersion() {
      return 0;
   }
}
