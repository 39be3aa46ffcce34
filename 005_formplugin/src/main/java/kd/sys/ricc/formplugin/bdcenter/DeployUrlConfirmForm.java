package kd.sys.ricc.formplugin.bdcenter;

import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 部署URL确认修改对话框
 */
public class DeployUrlConfirmForm extends AbstractFormPlugin {
}
