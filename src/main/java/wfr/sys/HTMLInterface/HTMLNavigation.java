/*
 * Pages through a JDBC ResultSet one screen at a time and writes navigation controls for it.
 * navigateResults gets the set from WFRData and moves the cursor by a position keyword. It passes
 * up to PAGE_SIZE rows to the HTMLNavigationShow hooks, then sets the four edge flags and prints
 * the controls as table markup or XML, as navType selects. A flag is true when the cursor is
 * already at that edge, and each setter stores the negation of its argument.
 */
package wfr.sys.HTMLInterface;

import java.io.PrintWriter;
import java.sql.ResultSet;

import javax.servlet.http.HttpServletRequest;

import unnamed.a;

import wfr.com.WFRComponent;
import wfr.com.WFRForm;
import wfr.com.WFRSystem;
import wfr.sys.WFRData;

public class HTMLNavigation {
  private boolean previous = false;
  private boolean first = false;
  private boolean next = false;
  private boolean last = false;
  private int PAGE_SIZE;

  private WFRData data;
  private WFRSystem sys;
  private HTMLInterface htmli;

  private HTMLNavigationShow show;
  private String id;
  private String cid;
  private PrintWriter out;

  private int navType = NAV_TYPE_TABLE;

  public static final int NAV_TYPE_TABLE = 1;
  public static final int NAV_TYPE_XML   = 2;
  public static final int NAV_TYPE_CUST  = 3;

  private void designNavigation(boolean first,boolean previous,boolean next,boolean last) throws Exception {
    out.println(a.a("")+sys+a.a("")+id+a.a("")+
                first+a.a("")+previous+a.a("")+next+
                a.a("")+last+a.a(""));
  }

  /**
   * Writes one XML element named by tag, adding fragment c only when v is true; each element
   * carries the system code, form id and component id.
   */
  private void xmlNavigation(String tag,boolean v) {
    String c = "";
    if (v)
      c = a.a("");

    out.print(a.a("")+tag+a.a("")+
              c+a.a("")+
              sys.getCode()+a.a("")+id+a.a("")+cid+a.a("")+tag+a.a("")+tag+a.a(""));
  }

  public void navigateResults(String resultSetId,String posicao,int resultSetSource,HttpServletRequest request) throws Exception {
    ResultSet rs = null;

    // Source 1 reads a form result set and 2 an object result set; any other value leaves rs null,
    // so the cursor steps are skipped and no rows are shown.
    if (resultSetSource == 1)
      rs = data.getFormResultSet(resultSetId,request);
    if (resultSetSource == 2)
      rs = data.getObjectResultSet(resultSetId);

    if (posicao.compareToIgnoreCase(a.a("")) == 0 ||
        posicao.compareToIgnoreCase(a.a("")) == 0)
      gotoFirstFromPage(rs);

    if (rs != null && posicao.compareToIgnoreCase(a.a("")) == 0)
      rs.beforeFirst();

    // With 23 rows and PAGE_SIZE 10, modPage is 3 and the cursor moves to row 20, so rows 21 to 23
    // follow; with 20 rows modPage becomes 10 and rows 11 to 20 follow.
    if (rs != null && posicao.compareToIgnoreCase(a.a("")) == 0) {
      rs.last();

      int modPage = rs.getRow() % PAGE_SIZE;
      if (modPage == 0)
        modPage = PAGE_SIZE;
      rs.absolute(rs.getRow()-modPage);
    }

    // From the last row shown: at row 20 with PAGE_SIZE 10, relTo is 20-20-0 = 0, so rows 1 to 10
    // follow; at row 23 on a partial page, relTo is 23-10-3 = 10, so rows 11 to 20 follow.
    if (rs != null && posicao.compareToIgnoreCase(a.a("")) == 0) {
      if (rs.isAfterLast())
        rs.last();

      int modPage  = rs.getRow() % PAGE_SIZE;
      int modPage2 = 2;
      if (modPage > 0)
        modPage2 = 1;
      int relTo = rs.getRow()-PAGE_SIZE*modPage2-modPage;
      if (relTo <= 0)
        rs.beforeFirst();
      else {
        rs.beforeFirst();
        rs.absolute(relTo);
      }
    }

    // first is taken before any row of the page is read, and previous copies it.
    try {
      if (rs != null)
        this.first = rs.isBeforeFirst() || rs.isFirst();
      this.previous = this.first;
    } catch(Exception e) { }

    switch (navType) {
      case NAV_TYPE_TABLE: out.println(a.a("")); break;
    }

    show.showResultsTop();

    int fila = 0;
    try {
      if (rs != null) {
        while(rs.next()) {
          fila++;
          show.showResult(rs);

          if (fila >= PAGE_SIZE)
            break;
        }
      }
    } catch (Exception e) { }

    // Probes one row past the page; when one exists the cursor steps back to the last row shown,
    // which the previous-page arithmetic expects. A failed probe sets next to true.
    try {
      if (rs != null) {
        this.next = !rs.next();
        if (!this.next)
          rs.previous();
      }
    } catch(Exception e) { this.next = true; }

    this.last = this.next;

    show.showResultsDown();

    switch (navType) {
      case NAV_TYPE_TABLE:
        // The controls are printed unless all four flags are true.
        if (!this.first || !this.previous || !this.next || !this.last) {
          out.println(a.a(""));
          out.println(a.a(""));
          out.println("");
          designNavigation(this.first,this.previous,this.next,this.last);
          out.println("");
          out.println(a.a(""));
          out.println(a.a(""));
        }
        break;
      case NAV_TYPE_XML:
        out.print(a.a(""));
        xmlNavigation(a.a(""),this.first);
        xmlNavigation(a.a(""),this.previous);
        xmlNavigation(a.a(""),this.next);
        xmlNavigation(a.a(""),this.last);
        out.print(a.a(""));
        break;
      case NAV_TYPE_CUST:
        break;
    }
  }

  // Moves the result set to just before the first row of the page holding the current row.
  public void gotoFirstFromPage(ResultSet rs) {
    // Only a positive pos, a real row number, moves the cursor; a null set leaves it unchanged.
    int pos = -10;
    try {
      if (rs != null) {
        if (rs.isAfterLast())
          rs.last();

        if (rs.isBeforeFirst())
          pos = -1;
        else
        if (rs.isAfterLast())
          pos = -9;
        else
          pos = rs.getRow();

        if (pos > 0) {
          // Row 15 with PAGE_SIZE 10 gives firstOnPage 1 and a move to row 10; row 20 ends a page,
          // so firstOnPage drops from 2 to 1; row 7 gives 0 and the cursor goes before the first
          // row.
          int modPage = rs.getRow() % PAGE_SIZE;
          int firstOnPage = rs.getRow() / PAGE_SIZE;

          if (modPage == 0)
            firstOnPage--;

          if (firstOnPage == 0)
            rs.beforeFirst();
          else
            rs.absolute(firstOnPage*PAGE_SIZE);
        }
      }
    } catch(Exception e) { }
  }

  public boolean previous() { return this.previous; }
  public boolean last() { return this.last; }
  public boolean next() { return this.next; }
  public boolean first() { return this.first; }

  public void setFirst(boolean v) { this.first = !v; }
  public void setPrevious(boolean v) { this.previous = !v; }
  public void setNext(boolean v) { this.next = !v; }
  public void setLast(boolean v) { this.last = !v; }
  public void setNavigationType(int t) { this.navType = t; }
  public HTMLInterface getHtmli() { return this.htmli; }

  public void setPrintWriter(PrintWriter _out) { this.out = _out; }

  /**
   * component must be a WFRForm or a WFRComponent, or the cast throws; a form gives id its own
   * code and an empty cid, a component gives id its form's code and cid its own code.
   */
  public HTMLNavigation(HTMLInterface htmli,
                        HTMLNavigationShow show,int PAGE_SIZE,
                        WFRData data,WFRSystem sys,
                        Object component,
                        ResultSet rs,
                        String doSubmit,
                        PrintWriter _out) throws Exception {
    this.htmli = htmli;
    this.data = data;
    this.sys = sys;
    this.show = show;
    this.out  = _out;
    this.PAGE_SIZE = PAGE_SIZE;

    if (doSubmit.length() == 0)
      doSubmit = a.a("");

    if (component instanceof WFRForm) {
      id = String.valueOf(((WFRForm)component).getCode());
      cid = "";
    } else {
      id = String.valueOf(((WFRComponent)component).getForm().getCode());
      cid = String.valueOf(((WFRComponent)component).getCode());
    }
    
  }
}
