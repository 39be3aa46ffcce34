/*
 * Template for API services. service wraps the request map in an ApiArgs and runs checkParam,
 * beforeDoService, doService and afterDoService in that order. Here each hook only logs, so
 * subclasses override the steps they need. If checkParam or beforeDoService sets cancel, the last
 * two steps are skipped. The result held by ApiArgs at the end is what the caller receives.
 */
package kd.sys.ricc.common.api;

import java.util.Map;

import kd.bos.entity.api.ApiResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * API接口实现类
 *
 *
 */
public class RiccWebApiService implements IWebApiService {
	// 日志对象
	private static Log log = LogFactory.getLog(RiccWebApiService.class);

	/**
	 * 执行方法
	 * 
	 * @param param
	 *            参数
	 * @return ApiResult
	 * @see kd.bos.entity.api.ApiResult
	 */
	@Override
	public ApiResult service(Map<String, Object> param) {
        log.info("###初始化参数。");
		ApiArgs apiArgs = new ApiArgs();
		// On a fresh ApiArgs this stores the caller's map itself, so hooks that change the
		// parameters also change the request map.
		apiArgs.addParam(param);
		checkParam(apiArgs);
		beforeDoService(apiArgs);
		if (!apiArgs.isCancel()) {
			doService(apiArgs);
			afterDoService(apiArgs);
		}
		return apiArgs.getResult();
	}
	// 服务执行前的操作
	protected void beforeDoService(ApiArgs apiArgs) {
        log.info("###开始执行beforeDoService。" + apiArgs.toString());
	}

	// 执行服务
	protected void doService(ApiArgs apiArgs) {
        log.info("###开始执行doService。" + apiArgs.toString());
	}

	// 服务执行后的操作
	protected void afterDoService(ApiArgs apiArgs) {
        log.info("###开始执行afterDoService。" + apiArgs.toString());
	}

	// 执行参数检查，是否放入apiArgs
	protected void checkParam(ApiArgs apiArgs) {
        log.info("###开始执行checkParam。" + apiArgs.toString());
	}
}
