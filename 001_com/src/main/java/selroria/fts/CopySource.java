package selroria.fts;

/**
 * The page that lists what to copy or move (ProjectDetail, ModuleDetail and CopyMoveAction name it):
 * the same work as CopyAction, kept under this page name.
 */
public class CopySource extends CopyAction {
}
