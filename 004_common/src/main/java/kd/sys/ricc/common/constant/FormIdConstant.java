/*
 * Form ids of platform forms (conversion and write-back rules, operation rule assignment, voucher
 * template settings, balance update rules, workflow and BPM models, import/export logs,
 * organizations), plus ricc's own import, base data sync and deployment-confirm pages. They are
 * kept as strings, so callers open or query these forms without a compile-time reference to them.
 * The private constructor leaves the class usable only through its constants.
 */
package kd.sys.ricc.common.constant;

public final class FormIdConstant {
    public final static String FORM_NEW_BOTP = "botp_newconvertpath";

    public final static String BOTP_CRLISTCHECKIN = "botp_crlistcheckin";


    public final static String BOTP_CRLIST = "botp_crlist";

    public final static String BOTP_CONVERTRULE = "botp_convertrule";

    public final static String BOTP_WRITEBACKRULE = "botp_writebackrule";

    public final static String BOTP_WRLISTCHECKIN = "botp_wrlistcheckin";

    public final static String BOTP_WRITEBACKRULE_EDIT = "botp_writebackruleedit";

    public final static String PERM_OPERATIONRULE = "perm_operationruleassign";

    /**
     * Pairs with PERM_OPERATIONRULE: one is the assignment form, the other its edit form, and the
     * two ids are not interchangeable.
     */
    public final static String PERM_OPERATIONRULE_EDIT = "perm_operationrule_edit";

    public final static String AI_VCHTEMPLATE_CONFIGS = "ai_vchtemplate_configs";

    public final static String BALANCEUPDATERULE = "bal_balanceupdaterule";

    public final static String WF_PORCESS_SCHEME = "wf_processconfig_scheme";

    public final static String WF_PORCESS_DEFINITION = "wf_processdefinition";


    public final static String WF_MODEL = "wf_model";

    public final static String BPM_MODEL = "bpm_model";

    public final static String BPM_PROCESSMANAGE = "bpm_processmanage";
    
	/** 导入自定义模板单据 */
	public final static String RICC_VCHIMPORTPARAM = "ricc_vchimportparam";
	
	/** 基础资料同步数据预览 */
	public final static String RICC_BDSYNC_CONFIRM = "ricc_bdsync_confirm";

	/** 基础资料同步进度 */
	public final static String RICC_BDSYNC_PROGRESS = "ricc_bdsync_progress";

	/** 基础资料同步日志 */
	public final static String RICC_BDSYNC_LOG = "ricc_bdsync_log";
	
	/** 流程配置部署确认页 */
	public final static String RICC_ISCDEPLOY_CONFIRM = "ricc_iscdeploy_confirm";

	public final static String BOS_IMPORTLOG = "bos_importlog";

	public final static String BOS_EXPORTLOG = "bos_exportlog";

	public final static String BOS_ORG = "bos_org";


    private FormIdConstant() {
    }

}
