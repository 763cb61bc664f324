/*
 * Writes a menu tree as script lines to a writer, one line for each menu folder, item, report or
 * separator that passes the filters. design prints a header, then walks the top-level menu list
 * and filters each entry by its permission for the current user, the manager flag and the access
 * mode. Each entry that passes is printed as a folder or an item, and folders hand their submenus
 * to designSubFolders, which recurses through deeper levels the same way. All methods share the
 * output writer, the folder counter indexMenu and the current parentCode, so folder numbers and
 * parent links depend on the order in which entries are printed. setAccess is meant to run before
 * design; if it never runs, access stays null, which never equals PERMISSION, so every filter
 * applies.
 */
package wfr.sys.HTMLInterface;

import java.io.PrintWriter;
import java.io.Writer;
import java.util.List;

import unnamed.Strings;

import wfr.com.WFRAccessPermission;
import wfr.com.WFRMenu;
import wfr.com.WFRMenuItem;
import wfr.com.WFRMenuReport;
import wfr.com.WFRMenuSeparator;
import wfr.com.WFRSystem;
import wfr.util.Functions;

/**
 *
 * The HTMLTree class generates the menu
 *
 */
public class HTMLTree {
    /**
     * When equal to PERMISSION, hidden, manager-only and access-mode entries are all printed and
     * none counts as disabled; any other value, null included, applies the normal visibility and
     * enable rules.
     */
    private AccessType access;
    /**
     * Index of the next menu folder to be created
     */
    private int indexMenu = 1;
    /**
     * Supplies the access data passed to each entry's getPermission call.
     */
    private WFRSystem sys;
    /**
     * Every line of the menu script goes through this writer, which wraps the one given to the
     * constructor.
     */
    private PrintWriter out;

    /**
     * Code of the folder whose children are being printed; every entry line carries it as its
     * parent code.
     */
    private String parentCode = "";
    /**
     * Owning HTMLInterface: defined by constructor
     */
    private HTMLInterface htmli;

    /**
     * Only wraps the writer and stores references; nothing is printed until design runs.
     */
    @Deprecated
    public HTMLTree(HTMLInterface htmli, WFRSystem sys, Writer w) {
        this.out = new PrintWriter(w);
        this.htmli = htmli;
        this.sys = sys;
    }

    /**
     * Method setAccess.
     *
     * @param x
     *          access type used when deciding what is shown
     */
    public void setAccess(AccessType x) {
        this.access = x;
    }

    /**
     * Method design.
     *
     * @param menu
     *          whole menu List to process
     */
    @Deprecated
    public void design(List menu) throws Exception {
        // Header lines; the skin directory and the system code are spliced into two of them.
        out.println("");
        out.println(Strings.decrypt(""));
        out.println(Strings.decrypt(""));
        out.println(Strings.decrypt(""));
        out.println(
            Strings.decrypt("")
                + htmli.getSkin().getDir()
                + Strings.decrypt(""));
        out.println(
            Strings.decrypt("")
                + htmli.getSystem().getCode()
                + Strings.decrypt(""));

        // One counter object shared by the whole recursion, so every nested call bumps the same
        // value.
        Int adjust = new Int(0);
        // for every menu item, check whether it is read-only or visible
        for (int cont = 0; cont < menu.size(); cont++) {
            // Needed because printing a folder sets parentCode and this level never restores it,
            // so without the reset the next top-level entry would be linked to the previous
            // folder.
            parentCode = "";

            WFRMenu wfrMenu = (WFRMenu) menu.get(cont);

            // Permission is evaluated for the current access user against the system's access
            // data.
            WFRAccessPermission p = wfrMenu.getPermission(htmli.getAcessUser(), sys.getAccess());

            boolean visible = p.getVisible();

            // manager-only screens
            if (wfrMenu.getManager() && !htmli.isManager()) {
                visible = false;
            }

            // Entries flagged for access mode are only shown when building the permission view.
            if (wfrMenu.getAccessMode() && access != AccessType.PERMISSION) {
                visible = false;
            }

            // In PERMISSION mode the OR lets every entry through, even one hidden by the two
            // checks above.
            if (visible || access == AccessType.PERMISSION) {
                boolean disabled = false;
                // A disabled entry that has submenus is printed as a plain item in the else
                // branch, and its submenus are skipped.
                if ((!p.getEnabled() || p.getReadOnly()) && access != AccessType.PERMISSION) {
                    disabled = true;
                }

                // Folder
                if (wfrMenu.getSubMenus().size() > 0 && !disabled) {
                    // The folder takes the current indexMenu as its number, and the increment that
                    // follows lets designSubFolders read indexMenu - 1 as this folder's number.
                    // Example: the first folder prints 1, indexMenu becomes 2, and its children
                    // are printed with parent number 1.
                    out.println(
                        Strings.decrypt("")
                            + indexMenu
                            + Strings.decrypt("")
                            + Functions.stringToJs(wfrMenu.getDescription())
                            + Strings.decrypt("")
                            + wfrMenu.getCode()
                            + Strings.decrypt("")
                            + parentCode
                            + Strings.decrypt("")
                            + Functions.stringToJs(wfrMenu.getDescription().replace(Strings.decrypt(""), Strings.decrypt("")))
                            + Strings.decrypt(""));
                    indexMenu++;
                    // Children of this folder are printed with its code as their parent code.
                    parentCode = wfrMenu.getCode();

                    designSubFolders(wfrMenu.getSubMenus(), adjust, true);

                } // Item
                else {
                    // Leaf entries and disabled folders both land here and take no folder number.
                    out.println(
                        Strings.decrypt("")
                            + Functions.stringToJs(wfrMenu.getDescription())
                            + Strings.decrypt("")
                            + wfrMenu.getCode()
                            + Strings.decrypt("")
                            + parentCode
                            + Strings.decrypt("")
                            + Functions.stringToJs(wfrMenu.getDescription().replace(Strings.decrypt(""), Strings.decrypt("")))
                            + Strings.decrypt(""));
                }
            }
        }

        // Footer lines that close the script.
        out.println(Strings.decrypt(""));
        out.println(Strings.decrypt(""));
        out.println("");

    }

    /**
     * Method designSubFolders.
     *
     * @param subMenu
     * @param adjust
     * @param primo
     */
    @Deprecated
    private void designSubFolders(List subMenu, Int adjust, boolean primo)
        throws Exception {
        // Bumped once for each level entered, on the counter shared with every other recursive
        // call.
        adjust.inc();

        // Number of the folder that owns this list; this holds because the caller increments
        // indexMenu right after printing that folder.
        int pai = indexMenu - 1;
        // Saved so that after each nested recursion parentCode can be restored, keeping later
        // siblings linked to this folder rather than to a nested one.
        String folderCode = parentCode;

        for (int cont = 0; cont < subMenu.size(); cont++) {
            WFRMenu item = (WFRMenu) subMenu.get(cont);
            // An entry whose trimmed description equals the decrypted marker text is replaced by a
            // new WFRMenuSeparator, so its permission and flags come from that new object and it
            // takes the separator branch.
            if (item.getDescription().trim().equals(Strings.decrypt(""))) {
                item = new WFRMenuSeparator();
            }
            WFRAccessPermission p = item.getPermission(htmli.getAcessUser(), sys.getAccess());

            boolean visible = p.getVisible();

            if (item.getManager() && !htmli.isManager()) {
                visible = false;
            }

            if (item.getAccessMode() && access != AccessType.PERMISSION) {
                visible = false;
            }

            if (visible || access == AccessType.PERMISSION) {
                boolean disabled = false;
                // disabled only blocks descent into submenus further down; the entry's own line is
                // still printed.
                if ((!p.getEnabled() || p.getReadOnly()) && access != AccessType.PERMISSION) {
                    disabled = true;
                }

                if (access == AccessType.PERMISSION && sys.getAccess().hasMenuRestrictions(item.getCode())) {
                }

                // Item is an Item Object
                if (item instanceof WFRMenuItem) {
                    WFRMenuItem tempItem = (WFRMenuItem) subMenu.get(cont);

                    // Leaf items print under the owning folder's number pai; items with submenus
                    // print as a new folder numbered indexMenu under pai.
                    if (tempItem.getSubMenus().size() == 0) {
                        out.println(
                            Strings.decrypt("")
                                + pai
                                + Strings.decrypt("")
                                + Functions.stringToJs(tempItem.getDescription())
                                + Strings.decrypt("")
                                + tempItem.getCode()
                                + Strings.decrypt("")
                                + parentCode
                                + Strings.decrypt("")
                                + Functions.stringToJs(
                                    tempItem.getDescription().replace(Strings.decrypt(""), Strings.decrypt("")))
                                + Strings.decrypt(""));
                    } else {
                        out.println(
                            Strings.decrypt("")
                                + indexMenu
                                + Strings.decrypt("")
                                + pai
                                + Strings.decrypt("")
                                + Functions.stringToJs(tempItem.getDescription())
                                + Strings.decrypt("")
                                + tempItem.getCode()
                                + Strings.decrypt("")
                                + parentCode
                                + Strings.decrypt("")
                                + Functions.stringToJs(
                                    tempItem.getDescription().replace(Strings.decrypt(""), Strings.decrypt("")))
                                + Strings.decrypt(""));
                        // Incremented even when the folder is disabled and will not be expanded,
                        // so its number stays used. Example: under folder 1 with indexMenu at 2, a
                        // child folder prints as 2 with parent 1, and the nested call then sees
                        // pai as 2.
                        indexMenu++;
                    }

                    if (tempItem.getSubMenus().size() > 0 && !disabled) {
                        // Nested entries carry this item's code as parent code until the recursion
                        // returns and folderCode is put back.
                        parentCode = tempItem.getCode();
                        designSubFolders(tempItem.getSubMenus(), adjust, false);
                        parentCode = folderCode;
                    }
                } // Item is a SeparatorItem
                else if (item instanceof WFRMenuSeparator) {
                    WFRMenuSeparator separator = (WFRMenuSeparator) item;
                    // Prints indexMenu - 1, the most recently numbered folder, which equals pai
                    // only until a sibling folder has been numbered earlier in this loop.
                    out.println(
                        Strings.decrypt("")
                            + (indexMenu - 1)
                            + Strings.decrypt("")
                            + separator.getCode()
                            + Strings.decrypt("")
                            + parentCode
                            + Strings.decrypt(""));
                    out.println(Strings.decrypt(""));
                } else if (item instanceof WFRMenuReport) {
                    // Reports are numbered exactly like items, but a leaf report prints one extra
                    // line after its entry.
                    WFRMenuReport tempItem = (WFRMenuReport) subMenu.get(cont);

                    if (tempItem.getSubMenus().size() == 0) {
                        out.println(
                            Strings.decrypt("")
                                + pai
                                + Strings.decrypt("")
                                + Functions.stringToJs(tempItem.getDescription())
                                + Strings.decrypt("")
                                + tempItem.getCode()
                                + Strings.decrypt("")
                                + parentCode
                                + Strings.decrypt("")
                                + Functions.stringToJs(
                                    tempItem.getDescription().replace(Strings.decrypt(""), Strings.decrypt("")))
                                + Strings.decrypt(""));
                        out.println(Strings.decrypt(""));
                    } else {
                        out.println(
                            Strings.decrypt("")
                                + indexMenu
                                + Strings.decrypt("")
                                + pai
                                + Strings.decrypt("")
                                + Functions.stringToJs(tempItem.getDescription())
                                + Strings.decrypt("")
                                + tempItem.getCode()
                                + Strings.decrypt("")
                                + parentCode
                                + Strings.decrypt("")
                                + Functions.stringToJs(
                                    tempItem.getDescription().replace(Strings.decrypt(""), Strings.decrypt("")))
                                + Strings.decrypt(""));
                        indexMenu++;
                    }

                    if (tempItem.getSubMenus().size() > 0 && !disabled) {
                        parentCode = tempItem.getCode();
                        designSubFolders(tempItem.getSubMenus(), adjust, false);
                        parentCode = folderCode;
                    }
                }
            }
        }

    }

    @Deprecated
    private class Int {

        private int value;

        public Int(int value) {
            super();
            this.value = value;
        }

        @Deprecated
        public void setValue(int value) {
            this.value = value;
        }

        @Deprecated
        public void inc() {
            value++;
        }

        @Deprecated
        public int getValue() {
            return value;
        }

    }

}
