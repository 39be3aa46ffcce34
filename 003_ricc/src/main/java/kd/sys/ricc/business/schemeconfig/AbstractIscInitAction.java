/*
 * Provides the shared lifecycle for every initialization step: execute calls beforeDoAction, then
 * either the subclass's doAction or, when isOver reports true, only marks the step completed, and
 * finally calls afterDoAction. Both hooks write the step's status, message, progress, start and
 * end times and elapsed time to the T_RICC_SCHEMECONENTRY row whose FENTRYID equals the step id,
 * through updateActionData. As a result, the row shows status 2 while the work runs and the final
 * state afterwards. The fields carry that state between calls, and subclasses change status,
 * progress and msg during doAction.
 */
package kd.sys.ricc.business.schemeconfig;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.SqlParameter;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.sys.ricc.common.util.CommonUtil;
import kd.sys.ricc.common.util.TimeCostUtil;
import kd.sys.ricc.exception.RiccBizException;

/**
 * Description: Action抽象父类
 *
 */
public abstract class AbstractIscInitAction implements Action {

    private static final Log logger = LogFactory.getLog(AbstractIscInitAction.class);

    /**
     * 系统库路由
     */
    protected static final DBRoute SYS_DB_ROUTE = DBRoute.of("sys");


    /**
     * 日志所需基础信息，id，名称，状态，信息
     */
    private Long id;
    private String name;
    //状态：1待执行 2执行中 3已完成 4异常
    private int status = 1;
    /**
     * Live builder returned by getMsg. Callers append to it directly, and its whole text is stored
     * as FIMPLEDETAILS_TAG on every update.
     */
    private StringBuilder msg = new StringBuilder();

    private Date startTime;
    private Date endTime;
    //进度
    private int progress = 0;

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    @Override
    public Long getId() {
        return id;
    }

    @Override
    public void setId(Long id) {
        this.id = id;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void setName(String name) {
        this.name = name;
    }

    @Override
    public int getStatus() {
        return status;
    }

    @Override
    public void setStatus(int status) {
        this.status = status;
    }

    @Override
    public StringBuilder getMsg() {
        return msg;
    }

    @Override
    public void setMsg(StringBuilder msg) {
        this.msg = msg;
    }

    @Override
    public Date getStartTime() {
        return startTime;
    }

    @Override
    public void setStartTime(Date startTime) {
        this.startTime = startTime;
    }

    @Override
    public Date getEndTime() {
        return endTime;
    }

    @Override
    public void setEndTime(Date endTime) {
        this.endTime = endTime;
    }

    /**
     * Returns false here, so execute runs doAction unless a subclass overrides this to report the
     * step as already done.
     */
    @Override
    public boolean isOver () {
        return false;
    }

    /**
     * 真正执行逻辑的方法
     */
    protected abstract void doAction();

    /**
     * 前置方法，记录开始时间，更新状态
     */
    protected void beforeDoAction(){
        this.setStartTime(new Date());
        //执行中
        this.setStatus(2);
        this.updateActionData();
    }


    /**
     * 更新action相关信息到数据库中
     */
    protected void updateActionData(){
        // Parameters bind by position: each ? takes the list entry at the same index. New columns
        // must therefore be appended to the SQL and to paraList in the same order.
        StringBuilder sqlBuffer=new StringBuilder();
        sqlBuffer.append("UPDATE T_RICC_SCHEMECONENTRY SET FTASKSTATUS = ? ");

        List<SqlParameter> paraList=new ArrayList<>();
        paraList.add(new SqlParameter(":FTASKSTATUS", java.sql.Types.INTEGER,  this.getStatus()));

        sqlBuffer.append(",FIMPLEDETAILS_TAG = ?");
        paraList.add(new SqlParameter(":FIMPLEDETAILS_TAG",java.sql.Types.VARCHAR,this.getMsg().toString()));

        sqlBuffer.append(",FPROGRESS = ? ");
        paraList.add(new SqlParameter(":FPROGRESS",java.sql.Types.INTEGER,this.getProgress()));

        sqlBuffer.append(",FSTARTTIME = ? ");
        paraList.add(new SqlParameter(":FSTARTTIME",java.sql.Types.DATE, this.getStartTime()));

        sqlBuffer.append(",FENDTIME = ? ");
        paraList.add(new SqlParameter(":FENDTIME",java.sql.Types.DATE, this.getEndTime()));

        sqlBuffer.append(",FUSEDTIMES = ? ");
        // Requires startTime to be set, which beforeDoAction does before its first update. The
        // elapsed time runs from the start to this call, so the value written from afterDoAction
        // is the step's total duration.
        String subTimes = TimeCostUtil.getUsedTime(this.getStartTime().getTime(),System.currentTimeMillis() );
        paraList.add(new SqlParameter(":FUSEDTIMES",java.sql.Types.VARCHAR, subTimes));

        sqlBuffer.append("WHERE FENTRYID = ? ");
        paraList.add(new SqlParameter(":FENTRYID",java.sql.Types.BIGINT, this.getId()));

        //开启事务处理
        try (TXHandle handle = TX.requiresNew()){
            try {
                DB.execute(SYS_DB_ROUTE,sqlBuffer.toString(),paraList.toArray(new SqlParameter[paraList.size()]));
            }catch (Exception exception){
                logger.error(exception);
                handle.markRollback();
                throw new RiccBizException(exception.getMessage(),exception);
            }
        }
    }


    /**
     * 后置方法，记录结束时间，处理结果数据
     */
    protected void afterDoAction(){
        this.setEndTime(new Date());
        updateActionData();
    }

    /**
     * 整体执行的方法
     */
    @Override
    public void execute(){
        // Only exceptions from isOver or doAction are caught here: the status becomes 4, the
        // formatted reason is appended to msg, and afterDoAction still records both. On success,
        // execute leaves the status as doAction set it.
        beforeDoAction();
        try {
            if (isOver()) {
                //已完成
                this.setStatus(3);
            } else {
                doAction();
            }
        } catch (Exception e) {
            //异常
            this.setStatus(4);
            this.getMsg().append(String.format(ResManager.loadKDString("任务【%1$s】执行发生异常，异常原因%2$s","AbstractIscInitAction_0","bamp-ricc-business",new Object[0]), this.getName(), CommonUtil.getExceptionDetailInfo(e))) ;
        }
        afterDoAction();
    }
}
