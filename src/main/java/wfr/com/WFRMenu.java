package wfr.com;

import java.io.File;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;

import unnamed.a;

import wfr.database.DBConnection;
import wfr.util.Functions;
import wfr.util.Logger;

public class WFRMenu {

	protected boolean manager;
	protected String description;
	protected ArrayList<WFRMenu> subMenus;

	private static Logger logger = Logger.getLogger(WFRMenu.class);
	protected WFRSystem system;
	protected boolean accessmode;
	protected String code = "";

	public WFRAccessPermission getPermission(WFRAccessUser user,
			WFRAccess access) throws Exception {
		return access.getDefaultPermission();
	}

	public WFRMenu(WFRSystem system, String description, String code) {
		this.code = "";
		this.description = "";
		subMenus = new ArrayList<WFRMenu>();
		manager = false;
		accessmode = false;
		this.system = system;
		this.description = description.replaceAll(a.a(""), "");
		this.code = code;
	}

	public void setAccessMode(boolean accessmode) {
		this.accessmode = accessmode;
	}

	public String getDescription() {
		if (system != null)
			return Functions.translate(description, (String) null, system
					.getApplicationResources());
		else
			return description;
	}

	public static List<WFRMenu> getListMenu(DBConnection db, WFRSystem system,
			String filename) throws Exception {
		List<WFRMenu> lista = new ArrayList<WFRMenu>();
		Document doc = null;
		try {
			SAXBuilder saxBuilder = new SAXBuilder();
			doc = saxBuilder.build(new File(Functions.classFolder(system
					.getClass())
					+ a.a("≠≠[\\>\"«NMIÑÐl¼cþ·;\r.Ïz")));
			Element root = doc.getRootElement();

			List<Element> tagchilds = root.getChildren(a.a("Ã"));
			createMenuList(db, system, tagchilds, lista);
		} catch (Exception ex) {
			logger.error("", system.getCode(), ex);
		}

		((ArrayList<?>) lista).trimToSize();
		return lista;
	}

	public List<WFRMenu> getSubMenus() {
		return subMenus;
	}

	public void setManager(boolean b) {
		this.manager = b;
	}

	private static void createMenuList(DBConnection db, WFRSystem system,
			List<Element> tag, List<WFRMenu> parent) throws Exception {

		for (Element e : tag) {
			WFRMenu menu = null;
			if ("".equals(e.getAttributeValue(a.a("qcg0cÏ~ãÍUÜZ#ãT<éÚñVøô"))))
				menu = new WFRMenuSeparator();
			else if (e.getChild(a.a("qcg0c84gÊñÂ£×Ó")) != null) {

				menu = new WFRMenuItem(db, String.valueOf(getCode(e
						.getAttributeValue(a.a("qcg0cÏ~ãÍUÜZ#ãT<éÚñVøô")))), e.getChild("")
						.getValue(), null, e.getChild(
						a.a("qcg0c84gÊñÂ£×Ó")).getValue(), system);
			} else if (e.getChild(a.a("qcg0c<=}ùÊ"))!=null)
			{
				menu =new WFRMenuReport(system,getCode(e
						.getAttributeValue(a.a("qcg0cÏ~ãÍUÜZ#ãT<éÚñVøô"))), Integer.parseInt(e.getChild(a.a("qcg0c<=}ùÊ")).getValue()), e.getChild("")
								.getValue());
			}
			else
				menu = new WFRMenuItem(db, e
						.getAttributeValue(a.a("qcg0cÏ~ãÍUÜZ#ãT<éÚñVøô")), e.getChild("")
						.getValue(), null, null, system);
			parent.add(menu);
			createMenuList(db, system, e.getChildren(a.a("qcg0cÏ~ãÍ")), menu
					.getSubMenus());
		}
	}
	
	private static int getCode(String s)
	{
		try {
			return Integer.parseInt(s);
		}catch(Exception ex)
		{
			return 0;
		}
		
		
	}

	public static List<WFRMenu> getListMenu(DBConnection db, WFRSystem system)
			throws Exception {
		List<WFRMenu> lista = new ArrayList<WFRMenu>();

		ResultSet rs = null;
		try {
			rs = db.getResultSetParameterized(a.a("Ö\"´Ý[«RÐ´¬\"ðø«d![AUgï\u0007·øZÂ½p«Ø²+/é¨uÃìT_µ½±\u00141§Ôm7Üé³ýz1º¥i¼\f\u0001nù)ScI~Å\n©@|÷\u00115<¬T²|f±Í÷\u0005f{®`Ñ\u0013\u00149±GØÃ$®ØÓøÆÎÇeN´ó¨Ô#¦½Tï«³Ú^M4\u0001Õ+´¾{>îÖIàXå¡zqË$+ïª[häoÞ]^©y\bºÏùÊlÍÒ4²Åø¤Ü[`s¡\u0019²{\\yhd;²VH²³Ó)ö·î­E¸¯°¶/æ<É#jAùý\u0000MêK[KÚçtÅÕ×bêì¨iúÀÀÞãîèS)pÐ ÛÍ@£ü^Ä]åcBÈt1\u001a«£¥ö'èûmÑ$LóÝN\"Ôö8ïÃ%¢çé\fZ\u0011_Ç\f\u0014ÜÅöª\u008d1Jöí)?1`ß¹Å\"');braÚíÇ\u0011kp+Õ¹ñ¹±A\u0018ÍWÁù5\u001eÂÒ\b¼ÿk²°msW|¯zã®ï6Ôù<¹\"_`#ÀÒÞ´nè÷ß¸\r.Õ÷%Ì1úsÑ©{3ïÉÙ{¨Y^UÈ!¼ÞLb·¼oÃ|ù`ê7Õa\u0007®Äì'òÆS\u000f)¼(¶ü$¢+ó®$L\u0001oI¼ Å¼oágK`¯\u0002©\u001cN\u000bû«á³õ\u000eË°aç¶u6@z¶W!ç¢=ÂâÖP[x_o,6í·rÝ\rs\u001bEöu½Î\u001dÚ±¬Hbcýzuc\u0017Bàw!ÈüÙ²×pè\n*xh ÚâHÙ#ØZyÐ*xÏ=øÉ¸\u000f÷^¦#F0ÜÊ\u008dÐÿDè{C\u001cÄ¸ìYË»ÒÑ¼\u0017ï¿\u000e±ÀxL7å¯éâòñá{=cOöÂdÓ¡ÅÖñÙL¡²ºÂ887²¬ëp;ÀâÜÃØÔ«\u0018Õìù¹ÁÞ RÍÔÔ|\u001d¨@Û\u0005§ÎûÛ\tìÕ(H\u0000²V·K\u0017£z\u0010\t¨º}\u009dÂñ?l\u000bµfÕ1+»Ô$È¬·É2ý§áÁá\u009e:l\u001e91ÞÅÊt37µ±[\u0004g/ÿg\u007f2ÞBÖq\u0016'ü\u0015á³T)òf×Æ»~yäÍ»á½«ºÏÖÝá:\t_7\u0016WÑ\u009foI%Ü8!)Æh\u0003ÀÆVû¯!gÁL¸/ùÚO±/Ëvøàâ¨»óÚÄR MÛ´\u007fzå·=ãÞ\u000bD$7mlïB&¨h\u0016|RÅÕ0i8JI\u0017\u0002Ëë\u0015­l:¨ðîÜeå^ºCo%ªÔÛÑ5\u0017U@öÉÙØw^Ö[°c;bF\fSVyÛ@¤Sz¯$æDóBZ\u0018Ô\u008b)£aWÈJàë}Vr|íÚ¯úÉÐÍ\u00184x²#ï¨Þ8èmÃr°U,\u0001%Üu0\u001eÜDy\u001añ×ØÝÖÎ3ß6kC1\u001a®±©æé ö\u001fÒN¾gÍÀC¸Òró¬ÆýÀSÞâ\u001b÷°þwO³1*NSá|Ü÷Ç¯»xëKå\u0012¶ÓS·Ó7z\u0017jl¬l]\fh¶Û\u008dö^Þ]J<ó7A¿SK\u0001´h->ô-6t¾®\u008b³UÓñ¬«Í*zÖqµ¥ÂÅº8@º­v¼b\u0001«\u0010³KpoÊ Á\u00006P\u0017=kaÆ^F¼Ò¥ëK\u0004{-xQ#ç\u001enðî3\u0003GÞ¡º1¼ê\u0016ù%\u000eãÞ5½Ì8MZ"), system
					.getRealCode());

			while (rs.next()) {
				WFRMenu m;
				if (rs.getString(a.a("XJõ#t\\Èú2ß¦")) != null
						&& rs.getString(a.a("XJõ#t\\Èú2ß¦"))
								.compareToIgnoreCase("") == 0)
					continue;

				m = getMenu(db, rs, system);

				if (m != null) {
					m.createSubMenus(db, system);
					lista.add(m);
				}
			}
			((ArrayList<?>) lista).trimToSize();
		} finally {
			DBConnection.close(rs);
		}
		return lista;
	}

	// Builds the menu entry matching the type column of the current row
	private static WFRMenu getMenu(DBConnection db, ResultSet rs,
			WFRSystem system) throws Exception {
		WFRMenu m;
		char type = ' ';

		if (rs.getString(a.a("^TôÈþ½w")) != null)
			type = rs.getString(a.a("^TôÈþ½w")).charAt(0);
		switch (type) {
		case 'M':
			m = (WFRMenu) new WFRMenuMakerReport(system, rs.getInt(a
					.a("t\\#^)Ù")), rs.getInt(a.a("^T<#V·U¶")), rs
					.getString(a.a("XJõ#t\\Èú2ß¦")));
			break;
		case 'R':
			m = (WFRMenu) new WFRMenuReport(system, rs.getInt(a
					.a("t\\#^)Ù")), rs.getInt(a.a("^T<#V·U¶")), rs
					.getString(a.a("XJõ#t\\Èú2ß¦")));
			break;
		case 'S':
			while (true)
				return (WFRMenu) new WFRMenuItem(db, rs, system);
		case 'F':
			m = (WFRMenu) new WFRMenuItem(db, rs, system);
			break;
		default:
			return null;
		}
		return m;
	}

	public void createSubMenus(DBConnection db, WFRSystem system)
			throws Exception {
		ResultSet rs = null;
		String aux = "";
		try {
			rs = db.getResultSet(a.a("´\"Ç1IÓW\u0005-¬qif[)") + code
					+ a.a("´\"w2[ñIÅ_\u000f2á¹"));
			while (rs.next()) {
				if ((aux = rs.getString(a.a("t\\È6>µ"))) == null)
					aux = "";
				if (rs.getString(a.a("XJõ#t\\Èú2ß¦")) != null
						&& rs.getString(a.a("XJõ#t\\Èú2ß¦"))
								.compareToIgnoreCase("") == 0)
					subMenus.add(new WFRMenuSeparator(system, rs
							.getString(a.a("t\\È2ê£"))));
				WFRMenu m = getMenu(db, rs, system);
				if (m != null) {
					m.createSubMenus(db, system);
					subMenus.add(m);
				}
			}
			subMenus.trimToSize();
		} finally {
			DBConnection.close(rs);
		}
	}

	public WFRMenu addSubMenu(WFRMenu subMenu) {
		subMenus.add(subMenu);
		return this;
	}

	public WFRMenu(WFRSystem system) {
		description = "";
		subMenus = new ArrayList<WFRMenu>();
		manager = false;
		accessmode = false;
		this.system = system;
	}

	public WFRMenu() {
		description = "";
		subMenus = new ArrayList<WFRMenu>();
		manager = false;
		accessmode = false;
	}

	public boolean getAccessMode() {
		return accessmode;
	}

	public void clear() {
		subMenus.clear();
	}

	public String getCode() {
		return code;
	}

	public boolean getManager() {
		return manager;
	}

}
