/*
 * Form plugin adding no behavior beyond AbstractFormPlugin's defaults.
 */
package kd.sys.ricc.formplugin.edit;

import kd.bos.form.plugin.AbstractFormPlugin;

public class ParamConfigPlugin extends AbstractFormPlugin {
}
