// Stand-in for the host platform: its console, the program's start. It reads commands (a script file,
// then standard input while the script's serve runs; or standard input), drives the project's classes
// through the stand-in and prints every effect a user would see. Commands are listed in README.md.
package kd.bos.host;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.ProgressBar;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.form.Forms;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;

public class Console {
	private static final long PUMP_MILLIS = Long.getLong("ricc.progress.timeout", 120000L);
	private int ticks = -1;

	public static void main(String[] args) throws Exception {
		new Console().start(args, System.in);
		if (WebServer.isServing()) {
			Host.out("[serve] serving until stopped");
			Thread.currentThread().join();
		}
		System.exit(0);
	}

	/** Runs the script (args[0]), then the lines of standard input: all of them without a script, after one while it serves. */
	public void start(String[] args, java.io.InputStream stdin) throws java.io.IOException {
		if (args.length > 0) {
			for (String line : Files.readAllLines(Paths.get(args[0]), StandardCharsets.UTF_8)) {
				run(line);
			}
			if (!WebServer.isServing()) {
				return;
			}
		}
		BufferedReader in = new BufferedReader(new InputStreamReader(stdin, StandardCharsets.UTF_8));
		String line;
		while ((line = in.readLine()) != null) {
			run(line);
		}
	}

	/** Runs one command line; an error is printed as the user would see it. */
	public void run(String line) {
		String cmd = line.trim();
		if (cmd.isEmpty() || cmd.startsWith("#")) {
			return;
		}
		Host.out("> " + cmd);
		try {
			execute(cmd);
		} catch (RuntimeException e) {
			Throwable t = e;
			while (t.getCause() != null && (t instanceof java.lang.reflect.UndeclaredThrowableException || t.getMessage() == null)) {
				t = t.getCause();
			}
			Host.out("[exception] " + t.getClass().getSimpleName() + ": " + t.getMessage());
			if (Boolean.getBoolean("ricc.trace")) {
				e.printStackTrace();
			}
		}
		pump();
	}

	private void execute(String cmd) {
		String[] w = cmd.split("\\s+", 2);
		String rest = w.length > 1 ? w[1].trim() : "";
		switch (w[0]) {
			case "user":
				user(rest);
				break;
			case "data":
				data(rest);
				break;
			case "sql":
				sql(rest);
				break;
			case "open":
				open(rest);
				break;
			case "set":
				set(rest);
				break;
			case "select":
				select(rest);
				break;
			case "upload":
				upload(rest);
				break;
			case "click":
				current().click(rest);
				break;
			case "link": {
				String[] a = rest.split("\\s+");
				FormView v = current();
				if (v instanceof ListView) {
					((ListView) v).hyperLinkClick(a[0], a[1]);
					break;
				}
				// a link in an entry row of a form: the grid of the entry that holds the field
				for (Control c : v.getControls().values()) {
					if (c instanceof kd.bos.form.control.AbstractGrid && v.getModel().getEntryEntity(c.getKey()).getDynamicObjectType().getProperty(a[0]) != null) {
						((kd.bos.form.control.AbstractGrid) c).hyperLinkClick(a[0], Integer.parseInt(a[1]));
					}
				}
				break;
			}
			case "op":
				current().invokeOperation(rest);
				break;
			case "confirm":
				if (!FormView.answer("yes".equalsIgnoreCase(rest) || "ok".equalsIgnoreCase(rest))) {
					Host.out("[tip] no confirm is open");
				}
				break;
			case "return": {
				FormView v = current();
				v.returnDataToParent(Json.parse(rest));
				v.close();
				break;
			}
			case "close":
				current().close();
				break;
			case "ticks":
				ticks = "all".equals(rest) ? -1 : Integer.parseInt(rest);
				break;
			case "wait":
				kd.bos.threads.ThreadPools.awaitAll(PUMP_MILLIS);
				break;
			case "row":
				((ListView) current()).rowClick(rest);
				break;
			case "tree":
				tree(rest);
				break;
			case "task":
				task(rest);
				break;
			case "api":
				api(rest);
				break;
			case "service":
				service(rest);
				break;
			case "upgrade":
				upgrade(rest);
				break;
			case "serve":
				WebServer.serve(Integer.parseInt(rest));
				break;
			case "show":
				show();
				break;
			case "query":
				query(rest);
				break;
			default:
				Host.out("[tip] unknown command " + w[0]);
		}
	}

	private void user(String rest) {
		String[] a = rest.split("\\s+");
		Host.user(Long.parseLong(a[0]), a.length > 1 && "admin".equals(a[1]));
		Host.out("[user] " + a[0] + (Host.isAdmin(Host.userId()) ? " (admin)" : ""));
	}

	private void data(String rest) {
		String[] a = rest.split("\\s+", 2);
		Object json = Json.parse(a[1]);
		List<Object> items = json instanceof JSONArray ? (JSONArray) json : Arrays.asList(json);
		for (Object item : items) {
			DynamicObject o = Json.toObject(a[0], (JSONObject) item);
			Store.save(o);
			Host.out("[data] " + a[0] + " " + o.getPkValue());
		}
	}

	/** Rows of the open list by id, or of an entry grid of the open form by index: select <entry> <row> ... */
	private void select(String rest) {
		if (current() instanceof ListView) {
			((ListView) current()).select(rest.isEmpty() ? new ArrayList<>() : Arrays.asList(rest.split("\\s+")));
			Host.out("[selected] " + ((ListView) current()).getSelectedRows());
			return;
		}
		String[] a = rest.split("\\s+");
		int[] rows = Arrays.stream(a, 1, a.length).mapToInt(Integer::parseInt).toArray();
		((kd.bos.form.control.AbstractGrid) current().getControl(a[0])).selectRows(rows, rows.length > 0 ? rows[0] : -1);
		Host.out("[selected] " + a[0] + " " + Arrays.toString(rows));
	}

	private void sql(String rest) {
		String[] a = rest.split("\\s+", 2);
		String statement = a[1].trim();
		if (statement.toLowerCase().startsWith("select")) {
			DB.query(DBRoute.of(a[0]), statement, rs -> {
				int n = rs.getMetaData().getColumnCount();
				while (rs.next()) {
					StringBuilder sb = new StringBuilder("[row]");
					for (int i = 1; i <= n; i++) {
						sb.append(' ').append(rs.getMetaData().getColumnLabel(i).toLowerCase()).append('=').append(rs.getObject(i));
					}
					Host.out(sb.toString());
				}
				return null;
			});
		} else {
			DB.execute(DBRoute.of(a[0]), statement);
			Host.out("[sql] done");
		}
	}

	private void open(String rest) {
		String[] a = rest.split("\\s+", 2);
		String formId = a[0];
		String tail = a.length > 1 ? a[1].trim() : "";
		String kind = "form";
		Object pk = null;
		if (tail.startsWith("list") || tail.startsWith("bill")) {
			kind = tail.substring(0, 4);
			tail = tail.substring(4).trim();
			if (!tail.isEmpty() && !tail.startsWith("{")) {
				String[] p = tail.split("\\s+", 2);
				// the id reaches the form as text, as a client's request carries it
				pk = p[0];
				tail = p.length > 1 ? p[1].trim() : "";
			}
		}
		FormShowParameter param;
		if ("list".equals(kind)) {
			ListShowParameter lp = new ListShowParameter();
			lp.setBillFormId(formId);
			param = lp;
		} else if ("bill".equals(kind)) {
			BillShowParameter bp = new BillShowParameter();
			bp.setPkId(pk);
			bp.setStatus(pk == null ? OperationStatus.ADDNEW : OperationStatus.EDIT);
			param = bp;
		} else {
			param = new FormShowParameter();
		}
		String listForm = Metadata.get("form." + formId + ".listform");
		param.setFormId("list".equals(kind) && listForm != null ? listForm : formId);
		param.setAppId(Metadata.get("form." + formId + ".app"));
		param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		if (!tail.isEmpty()) {
			for (Map.Entry<String, Object> e : ((JSONObject) Json.parse(tail)).entrySet()) {
				param.setCustomParam(e.getKey(), e.getValue() instanceof Integer ? ((Integer) e.getValue()).longValue() : e.getValue());
			}
		}
		Forms.open(param);
	}

	private void set(String rest) {
		String[] a = rest.split("\\s+");
		FormView v = current();
		if (v.getControl(a[0]) instanceof kd.bos.ext.form.control.Markdown) {
			((kd.bos.ext.form.control.Markdown) v.getControl(a[0])).setText(rest.substring(a[0].length()).trim().replace("\\n", "\n"));
			return;
		}
		Object value = typed(v, a[0], a.length > 1 ? a[1] : null, a.length > 2 ? Integer.parseInt(a[2]) : -1);
		String entry = Metadata.get("form." + v.getFormId() + ".entry." + a[0]);
		if (a.length > 2 && entry != null && Integer.parseInt(a[2]) == v.getModel().getEntryRowCount(entry)) {
			v.getModel().createNewEntryRow(entry);
		}
		if (a.length > 2) {
			v.getModel().setValue(a[0], value, Integer.parseInt(a[2]));
		} else {
			v.getModel().setValue(a[0], value);
		}
	}

	/** The text as the field's type: a reference's id, a number, a flag or text. */
	private static Object typed(FormView v, String field, String text, int row) {
		if (text == null || "null".equals(text)) {
			return null;
		}
		kd.bos.dataentity.entity.DynamicObject owner = row < 0 ? v.getModel().getDataEntity() : null;
		if (owner == null) {
			for (Object e : v.getModel().getDataEntity().values().values()) {
				if (e instanceof kd.bos.dataentity.entity.DynamicObjectCollection && ((kd.bos.dataentity.entity.DynamicObjectCollection) e).getDynamicObjectType().getProperty(field) != null) {
					owner = ((kd.bos.dataentity.entity.DynamicObjectCollection) e).isEmpty() ? null : ((kd.bos.dataentity.entity.DynamicObjectCollection) e).get(0);
				}
			}
		}
		kd.bos.dataentity.metadata.IDataEntityProperty p = owner == null ? null : owner.getDataEntityType().getProperty(field);
		if (Metadata.get("form." + v.getFormId() + ".ref." + field) != null || p instanceof kd.bos.entity.property.BasedataProp || p instanceof kd.bos.entity.property.LongProp) {
			return value(text);
		}
		if (p instanceof kd.bos.entity.property.BooleanProp) {
			return Boolean.valueOf(text);
		}
		if (p instanceof kd.bos.entity.property.DecimalProp) {
			return new java.math.BigDecimal(text);
		}
		return text;
	}

	private static Object value(String text) {
		if (text == null || "null".equals(text)) {
			return null;
		}
		if (text.matches("-?\\d{1,18}")) {
			return Long.valueOf(text);
		}
		if ("true".equals(text) || "false".equals(text)) {
			return Boolean.valueOf(text);
		}
		return text;
	}

	/** "<entry> <row> ...": the user ticks rows (1-based) of an entry's grid in the open form. */
	/** "<control> <local file>": the user uploads a file to an attachment panel; it goes to the temp file cache. */
	private void upload(String rest) {
		String[] a = rest.split("\\s+", 2);
		java.io.File file = new java.io.File(a[1].trim());
		byte[] bytes;
		try {
			bytes = Files.readAllBytes(file.toPath());
		} catch (java.io.IOException e) {
			throw new java.io.UncheckedIOException(e);
		}
		String url = kd.bos.url.UrlService.getDomainContextUrl() + "/"
				+ kd.bos.cache.CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(file.getName(), bytes, 7200);
		Map<String, Object> attachment = new java.util.LinkedHashMap<>();
		attachment.put("name", file.getName());
		attachment.put("url", url);
		attachment.put("size", (long) bytes.length);
		attachment.put("type", file.getName().substring(file.getName().lastIndexOf('.') + 1));
		attachment.put("status", "success");
		Host.out("[upload] " + a[0] + " " + file.getName() + " (" + bytes.length + " bytes)");
		((kd.bos.form.control.AttachmentPanel) current().getControl(a[0])).upload(attachment);
	}

	/** "<tree> expand <node>" loads a node's children, "<tree> check <node> ..." ticks nodes of a tree of the open form. */
	private void tree(String rest) {
		String[] a = rest.split("\\s+");
		kd.bos.form.control.TreeView tree = current().getControl(a[0]);
		if ("expand".equals(a[1])) {
			kd.bos.entity.tree.TreeNode node = tree.find(a[2]);
			tree.queryNode(node == null ? null : node.getParentid(), a[2]);
			Host.out("[tree] " + a[0] + " " + tree.find(a[2]));
		} else {
			tree.check(Arrays.asList(a).subList(2, a.length));
			Host.out("[tree] " + a[0] + " checked " + tree.getTreeState().getCheckedNodeIds());
		}
	}

	private void task(String rest) {
		String[] a = rest.split("\\s+", 2);
		Map<String, Object> params = a.length > 1 ? ((JSONObject) Json.parse(a[1])).getInnerMap() : new java.util.HashMap<>();
		Tasks.runAndWait(a[0], params);
	}

	private void api(String rest) {
		String[] a = rest.split("\\s+", 3);
		Host.out("[api] " + WebServer.callApi(a[0], a[1], a.length > 2 ? ((JSONObject) Json.parse(a[2])).getInnerMap() : new java.util.HashMap<>()));
	}

	private void service(String rest) {
		String[] a = rest.split("\\s+", 4);
		// a remote call carries typed arguments: an object with "@type" of a host class is that object
		com.alibaba.fastjson.parser.ParserConfig typed = new com.alibaba.fastjson.parser.ParserConfig();
		typed.addAccept("kd.bos.");
		Object[] args = a.length > 3 ? ((JSONArray) JSON.parse(a[3], typed)).toArray() : new Object[0];
		Object result = kd.bos.servicehelper.DispatchServiceHelper.invokeBizService("", a[0], a[1], a[2], args);
		Host.out("[service] " + FormView.json(result));
	}

	private void upgrade(String rest) {
		String[] a = rest.split("\\s+");
		Object service = Services.lookup(a[0]);
		kd.bos.service.upgrade.IUpgradeService upgrade = (kd.bos.service.upgrade.IUpgradeService) service;
		String ver = a.length > 2 ? a[2] : "";
		kd.bos.service.upgrade.UpgradeResult r = "after".equals(a[1])
				? upgrade.afterExecuteSqlWithResult(ver, "", "sys", "")
				: upgrade.beforeExecuteSqlWithResult(ver, "", "sys", "");
		Host.out("[upgrade] " + a[0] + " " + (r.isSuccess() ? "success" : "failed") + (r.getLog() == null ? "" : " log=" + r.getLog()) + (r.getErrorInfo() == null ? "" : " error=" + r.getErrorInfo()));
	}

	private void show() {
		FormView v = current();
		Host.out("[show] " + v.getFormId() + " page=" + v.getPageId());
		if (v instanceof ListView) {
			((ListView) v).refresh();
			for (DynamicObject row : ((ListView) v).getRows()) {
				Host.out("[row] " + Json.text(row));
			}
		} else {
			Host.out("[model] " + Json.text(v.getModel().getDataEntity()));
		}
		for (Control c : v.getControls().values()) {
			if (!c.getState().isEmpty()) {
				Host.out("[control] " + c.getKey() + " " + FormView.json(c.getState()));
			}
		}
		if (!v.getShown().isEmpty()) {
			Host.out("[shown] " + FormView.json(v.getShown()));
		}
	}

	private void query(String rest) {
		String[] a = rest.split("\\s+", 2);
		QFilter filter = a.length > 1 ? filter(a[1]) : null;
		for (DynamicObject o : Store.query(a[0], filter == null ? null : filter.toArray())) {
			Host.out("[record] " + a[0] + " " + Json.text(o));
		}
	}

	/** "field op value [and field op value]..." */
	private static QFilter filter(String text) {
		QFilter f = null;
		for (String part : text.split("\\s+and\\s+")) {
			String[] p = part.trim().split("\\s+", 3);
			QFilter one = new QFilter(p[0], p[1], value(p[2]));
			f = f == null ? one : f.and(one);
		}
		return f;
	}

	/** The form the user works in: the last one opened and not closed (nor embedded in another). */
	public FormView current() {
		List<FormView> views = SessionManager.getCurrent().views();
		for (int i = views.size() - 1; i >= 0; i--) {
			if (!views.get(i).isClosed() && !views.get(i).isHeadless()
					&& views.get(i).getFormShowParameter().getOpenStyle().getShowType() != kd.bos.form.ShowType.InContainer) {
				return views.get(i);
			}
		}
		throw new IllegalStateException("no form is open");
	}

	/** Ticks the running progress bars of open forms until they stop (or as often as `ticks` says), as the client would. */
	public void pump() {
		long end = System.currentTimeMillis() + PUMP_MILLIS;
		for (int round = 0; System.currentTimeMillis() < end; round++) {
			if (ticks >= 0 && round >= ticks) {
				return;
			}
			boolean running = false;
			for (FormView v : SessionManager.getCurrent().views()) {
				for (Control c : new ArrayList<>(v.getControls().values())) {
					if (c instanceof ProgressBar && ((ProgressBar) c).isRunning() && !v.isClosed()) {
						running = true;
						try {
							((ProgressBar) c).tick();
						} catch (RuntimeException e) {
							((ProgressBar) c).stop();
							Host.out("[exception] " + e.getClass().getSimpleName() + ": " + e.getMessage());
						}
					}
				}
			}
			if (!running) {
				return;
			}
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return;
			}
		}
		Host.out("[tip] progress still running after " + PUMP_MILLIS + " ms");
	}
}
