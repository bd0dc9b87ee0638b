package selroria.fts;

/**
 * The page that chooses where the selection goes and copies or moves it (ProjectList's copy links and
 * Expander.getHtmlFunction name it): the same work as CopyMoveAction, kept under this page name.
 */
public class CopyDestination extends CopyMoveAction {
}
