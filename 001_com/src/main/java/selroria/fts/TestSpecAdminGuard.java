package selroria.fts;

/**
 * The same admin check as TestSpecAdminCheck, kept under this page name.
 */
public class TestSpecAdminGuard extends TestSpecAdminCheck {
}
