/*
 * Declares one operation that takes an untyped parameter object and returns an untyped result;
 * BackExportServiceImpl implements it.
 */
package kd.sys.ricc.common.api.service;

public interface BackExportService {
    Object exportAll(Object inputParam);
}
