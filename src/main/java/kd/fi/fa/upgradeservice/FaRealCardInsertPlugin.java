/*
 * Generates bulk test asset data for a form whose entry rows each describe one batch: asset unit,
 * category, month count, total cards and a dynamic-card percentage. The insertreal item first sets
 * the bill status from "0" to "1" in its own transaction. It then queues each unfinished row on a
 * shared pool of ten threads. Each worker reads the unit's asset books and depreciation policies,
 * then walks back month by month from the main book's start-period end date. For every card it
 * builds a real card, one financial card per book, and their link, tracker and dynamic rows,
 * flushing them through saveCards in batches while recording row progress. Every id comes from
 * splicingCardId (prefix, row index, counter), so deleteCards can clear one row by id range. Form
 * events keep the monthly and dynamic quantities in step with the totals.
 */
package kd.fi.fa.upgradeservice;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.security.SecureRandom;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.botp.ConvertDataService;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDException;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.fi.fa.business.utils.AssetPolicyUtil;
import kd.fi.fa.common.util.Fa;

/**
 * <p>线上数据造数插件</p>
 */

public class FaRealCardInsertPlugin extends AbstractFormPlugin {

	private static Log logger = LogFactory.getLog(FaRealCardInsertPlugin.class);

	// 实物卡片批次分录
	private static final String REALCARDENTITY = "realcardentity";
	// 当前资产卡片序号
	private static final String CURCARDID = "curcardid";
	// 实时生成进度
	private static final String REALCURPROGRESS = "realcurprogress";
	// 资产单位
	private static final String ASSETUNIT = "assetunit";
	// 资产类别 - 原有
	private static final String ASSETCAT = "assetcat";
	// 资产类别 - 新增
	private static final String ASSCAT = "asscat";
	// 资产卡片编号起始点
	private static final String CURASSETINDEX = "curassetindex";
	// 资产账簿
	private static final String ASSETBOOK = "assetbook";
	// 月数
	private static final String MONTHQTY = "monthqty";
	// 月份实时索引
	private static final String CURMONTHINDEX = "curmonthindex";
	// 每月数量
	private static final String QTY = "qty";
	//总数量
	private static final String TOTALQTY = "totalqty";
	// 批次前缀
	private static final String PREFIX = "prefix";
	// 活资产占比
	private static final String DYNAMICPROPORTION = "dynamicproportion";
	// 动态卡片
	private static final String DYQTY = "dyqty";
	// 造卡用时
	private static final String GEN_CARD_TIME = "gencardtime";

	/**
	 * Digit widths 3, 6 and 8 fix the layout of every generated id; these formatters are used only
	 * inside the synchronized splicingCardId.
	 */
	private static final DecimalFormat PREFIX_FORMAT = new DecimalFormat("000");
	private static final DecimalFormat INDEX_FORMAT = new DecimalFormat("000000");
	private static final DecimalFormat COUNT_FORMAT = new DecimalFormat("00000000");

	// 基础折旧额
	private static final int BASEACCUMDEPRE = 25;

	/**
	 * Supplies the per-financial-card value coefficient in the range 1 to 29.
	 */
	private static final SecureRandom RANDOM = new SecureRandom();

	/**
	 * Card, link and dynamic tables go through this route, while the bill tracker table is written
	 * and deleted through the basedata route below.
	 */
	private static final DBRoute FA = DBRoute.of("fa");
	private static final DBRoute SYS = DBRoute.basedata;
	/**
	 * Static, so every form instance on the node shares these ten threads, and rows beyond ten
	 * wait in the pool's queue.
	 */
	private static final ThreadPool THREADPOOL = ThreadPools.newFixedThreadPool(
		"kd.fi.fa.upgradeservice.FaRealCardInsertPlugin", 10);

	// 每批提交的卡片数量
	private static final int BATCH_SIZE = 1000;

	// 卡片
	private static final String INSERT_REAL_CARDS = "INSERT INTO t_fa_card_real(FORIGINALDATA,FUNITID,FMASTERID,FASSETQTY,FISSTORAGED,FCREATETIME,FREMARK,FNUMBERRECOVERY,FSOURCEENTRYID,FHASVOUCHER,FUSEDATE,FBARCODE,FPRICE,FHEADUSEPERSONID,FISMULTIDEPT,FJUSTREALCARD,FSRCBILLENTITYNAME,FBARCODERECOVERY,FORGID,FORIGINMETHODID,FASSETUNITID,FSTOREPLACEID,FMODIFIERID,FREALACCOUNTDATE,FISINITIALCARD,FISFACILITY,FAUDITORID,FINITCHANGEFLAG,FASSETNAME,FBILLNORECOVERY,FSRCBILLID,FAUDITDATE,FASSETCATID,FHEADUSEDEPTID,FMODEL,FBIZSTATUS,FID,FSOURCEENTRYSPLITSEQ,FISBAK,FPICTUREPATH,FMATERIALGROUPID,FUSESTATUSID,FNUMBER,FBILLSTATUS,FBILLNO,FSOURCEBILLNUMBER,FISCANCEL,FSOURCEFLAG,FMODIFYTIME,FCREATORID,FSUPPLIERID) VALUES ('1',11,?,6.000000,'0',?,' ',' ',0,'0',?,' ',0.000000,0,' ','0',' ',' ',?,2,?,?,1,?,'1','0',0,0,?,' ',0,NULL,?,?,' ','READY',?,0,'0',' ',0,10002,?,'C',?,' ','0','INITIAL',?,1,?)";
	// 卡片附表
	private static final String INSERT_REAL_L = "INSERT INTO t_fa_card_real_l(FID,FPKID,FLOCALEID,FASSETNAME) VALUES (?,?,'zh_CN',?)";
	// 卡片财务分录
	private static final String INSERT_ASSET_FIN_ENTRY = "insert into t_fa_asset_finentry(fid, fentryid, fseq, ffincardid, foriginalfincardid) values (?, ?, ?, ?, ?)";
	// 折旧信息
	private static final String INSERT_FIN_CARDS = "INSERT INTO t_fa_card_fin(FBIZPERIODID,FISNEEDDEPRE,FCREATETIME,FENDPERIODID,FREALCARDID,FHASVOUCHER,FINCOMETAX,FORG,FISDYNAMIC,FCLEARPERIODID,FFINACCOUNTDATE,FDEPREPOLICYID,FACCUMDEPRE,FCHANGEBILLID,FMODIFIERID,FYEARORIGVALCHG,FAUDITORID,FMONTHORIGVALCHG,FDEPREUSEID,FDECVAL,FINCOMEDEDUCT,FAUDITDATE,FASSETCATID, FDEPREDEPTID,FMONTHDEPRECHG,FPERIODID, FCURRENCYRATE,FID,FDEPREDAMOUNT,FNUMBER,FASSETBOOKID, FBILLSTATUS,FNETWORTH,FBILLNO,FWORKLOADUNITID,FNETAMOUNT,FMODIFYTIME, FPRERESIDUALVAL,FMONTHWORKLOAD,FDEPRERATE,FCREATORID,FREALCARDMASTERID,FORIGINALVAL,FADDUPYEARDEPRE,FADDIDEPREAMOUNT,FCURRENCYID,FPREUSINGAMOUNT,FORIGINALAMOUNT,FDEPREMETHODID,FMONTHDEPRE,FBASECURRENCYID) VALUES (0,'1', ?,99999999999, ?,'1',0.000000, ?,' ',0, ?, 0, ?,0,1, 0.000000 ,0,0.000000, ?,0.000000,'0',NULL, ?, ?,0.000000,0, 1.000000 , ?, ?,?, ?,'C', ?, ?, 0, ?, ?, ?,0,0,1,?,?,?,?,?,?,?,?,0,?)";

	// 读取卡片表定义，获取表id
	private static final ConvertDataService READER = new ConvertDataService();
	/**
	 * Both table ids are read once, when the class initializes, and concatenated into the link, tc
	 * and tracker SQL below, so those statements take no parameter for them.
	 */
	private static final long REAL_TABLE_ID = READER.loadTableDefine("fa_card_real", "fa_card_real").getTableId();
	private static final long FIN_TABLE_ID = READER.loadTableDefine("fa_card_fin", "fa_card_fin").getTableId();

	// 关联表
	private static final String INSERT_FIN_LK = "INSERT INTO t_fa_card_fin_lk(FID,FSBILLID,FPKID,FSEQ,FSID,FSTABLEID) VALUES (?,?,?,1,?,"
		+ REAL_TABLE_ID + ")";
	/**
	 * Source is the real card table and target the financial card table, matching the FSBILLID and
	 * FTBILLID values bound in insertCard.
	 */
	private static final String INSERT_FIN_TC = "INSERT INTO t_fa_card_fin_tc(FID,FSBILLID,FTBILLID,FTID,FSID,FTTABLEID,FSTABLEID) VALUES (?,?,?,?,?,"
		+ FIN_TABLE_ID + "," + REAL_TABLE_ID + ")";
	// 主动折旧
	private static final String INSERT_DYNAMIC = "INSERT INTO t_fa_card_dynamic(FID,FASSETBOOKID,FCHANGEBILLID,FREALCARDID,FDEPREUSEID,FPERIODID,FENTITYNAME,FDATE) VALUES (?,?,?,?,?,0,'fa_dyndepre',?)";
	/**
	 * Binds tracker id, real card id as source bill, create time and financial card id as target
	 * bill.
	 */
	private static final String INSERT_BOTP = "INSERT INTO t_botp_billtracker(FID,FSBILLID,FCREATETIME,FTBILLID,FTTABLEID,FSTABLEID) VALUES (?,?,?,?,"
		+ FIN_TABLE_ID + "," + REAL_TABLE_ID + ")";

	// 删除批次
	private static final String DELETE_BOTP = "DELETE FROM t_botp_billtracker where ?<=fsbillid and fsbillid <=?";
	/**
	 * Range deletes rely on every id of one row sharing the same prefix and row-index digits, so
	 * the counter range 0 to 99999999 covers the whole row.
	 */
	private static final String DELETE_REAL = "DELETE FROM t_fa_card_real where fid >= ? and fid <= ?";
	private static final String DELETE_REAL_L = "DELETE FROM t_fa_card_real_l where fid >= ? and fid <= ?";
	private static final String DELETE_ASSET_FIN_ENTRY = "DELETE FROM t_fa_asset_finentry where fid >= ? and fid <= ?";
	/**
	 * Financial cards are matched on their real card master id, which insertCard sets to the real
	 * card id.
	 */
	private static final String DELETE_FIN = "DELETE FROM t_fa_card_fin where frealcardmasterid >= ? and frealcardmasterid <= ?";
	/**
	 * Link and tc rows are matched on their source bill id, which is the real card id.
	 */
	private static final String DELETE_FIN_LK = "DELETE FROM t_fa_card_fin_lk where fsbillid >= ? and fsbillid <= ?";
	private static final String DELETE_FIN_TC = "DELETE FROM t_fa_card_fin_tc where fsbillid >= ? and fsbillid <= ?";
	/**
	 * Dynamic rows are matched on the real card id they reference.
	 */
	private static final String DELETE_DYNAMIC_CARD = "DELETE FROM t_fa_card_dynamic where frealcardid >= ? and frealcardid <= ?";

	/**
	 * 注册监听
	 *
	 * @param e 事件对象
	 */
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// Registers both toolbars so that itemClick receives insertreal, deletecard, bar_save and
		// bar_submit.
		addItemClickListeners("tbmain", "advcontoolbarap");

		MulBasedataEdit assetbookEdit = (MulBasedataEdit) this.getControl("assetbook");

		// Before the asset book picker opens, limits the list to books whose org is the asset unit
		// of the row being edited.
		assetbookEdit.addBeforeF7SelectListener(
			evt -> {
				IDataModel model = this.getModel();
				DynamicObjectCollection entrys = model.getEntryEntity(REALCARDENTITY);
				// evt.getRow() is the entry row whose asset book cell opened the picker.
				DynamicObject entry = entrys.get(evt.getRow());

				ListShowParameter parameter = (ListShowParameter) evt.getFormShowParameter();
				List<QFilter> filters = parameter.getListFilterParameter().getQFilters();
				filters.add(new QFilter("org", "=", entry.getDynamicObject(ASSETUNIT).getLong("id")));

			});
	}

	/**
	 * 数据新建对象后触发
	 */
	@Override
	public void afterCreateNewData(EventObject e) {
		// Picks the next batch prefix as one above the highest stored prefix, so a stored maximum
		// of 7 yields 8. Because the prefix forms the leading digits of every id, distinct
		// prefixes keep batches from overlapping.
		String sql = "select max(fprefix) fprefix from t_fa_card_insert";
		DataSet dataSet = DB.queryDataSet("query exists max prefix", FA, sql);
		int max = 1;
		if (dataSet.hasNext()) {
			Integer maxPrefix = dataSet.next().getInteger("fprefix");
			// 表中无数据时 max 返回空值，保持默认前缀
			if (maxPrefix != null) {
				max = maxPrefix + 1;
			}
		}
		// Closed after reading the single aggregate row.
		dataSet.close();
		this.getModel().setValue(PREFIX, max);
	}

	/**
	 * Keeps the derived entry fields current: qty follows total and month count, and dyqty follows
	 * qty and the percentage.
	 */
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		String key = e.getProperty().getName();
		IDataModel model = getModel();
		DynamicObjectCollection entryEntity = model.getEntryEntity(REALCARDENTITY);

		// A category change also recomputes qty. For example, total 10000 over 3 months gives
		// 3333.
		if (TOTALQTY.equals(key) || ASSETCAT.equals(key) || MONTHQTY.equals(key)) {
			// Only the first changed row is recalculated.
			int index = e.getChangeSet()[0].getRowIndex();
			DynamicObject dynamicObject = entryEntity.get(index);
			int monthqty = dynamicObject.getInt(MONTHQTY);
			long totalqty = dynamicObject.getLong(TOTALQTY);

			// Monthly quantity is total divided by months using integer division; a remainder is
			// dropped, and it stays 0 while the month count is 0.
			model.setValue(QTY, monthqty == 0 ? 0 : totalqty / monthqty);
		} else if (DYNAMICPROPORTION.equals(key) || QTY.equals(key)) {
			int index = e.getChangeSet()[0].getRowIndex();
			DynamicObject dynamicObject = entryEntity.get(index);
			int dynamicproportion = dynamicObject.getInt(DYNAMICPROPORTION);
			int qty = dynamicObject.getInt(QTY);

			// dyqty is the percentage of qty, truncated. Proportion 30 with qty 3333 gives 99990 /
			// 100 = 999.
			model.setValue(DYQTY, dynamicproportion * qty / 100);
		}
	}

	/**
	 * After the deletedata operation, removes the tracker rows of the current row's most recent
	 * batch.
	 */
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {

		super.afterDoOperation(afterDoOperationEventArgs);

		String key = afterDoOperationEventArgs.getOperateKey();

		if ("deletedata".equals(key)) {
			IDataModel model = getModel();
			// The current row index is also the middle part of that row's ids, so it is passed on
			// as j.
			int index = model.getEntryCurrentRowIndex(REALCARDENTITY);
			DynamicObject dynamicObject = model.getEntryEntity(REALCARDENTITY).get(index);

			deleteLastData(dynamicObject, index);
		}
	}

	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		String key = evt.getItemKey();
		// Starts background generation; this returns as soon as the rows are queued.
		if ("insertreal".equals(key)) {

			insertCards();

		}
		// The second check runs independently of the first.
		if ("deletecard".equals(key)) {
			deleteCards();
		} else if ("bar_save".equals(key) || "bar_submit".equals(key)) {
			DynamicObject dataEntity = getModel().getDataEntity(true);
			DynamicObjectCollection entryEntity = dataEntity.getDynamicObjectCollection(REALCARDENTITY);
			// Recomputes qty for every row before saving. A total of 0 is treated as 1, so qty
			// becomes 1 for one month and 0 for two or more.
			for (DynamicObject entry : entryEntity) {
				int monthqty = entry.getInt(MONTHQTY);
				long totalqty = entry.getLong(TOTALQTY) == 0 ? 1 : entry.getLong(TOTALQTY);

				entry.set(QTY, monthqty == 0 ? 0 : totalqty / monthqty);
			}
			// Persists the recalculated rows and refreshes the form so it shows them.
			SaveServiceHelper.save(new DynamicObject[]{dataEntity});
			getView().updateView();
		}
	}

	/**
	 * 清空所有数据
	 */
	private void deleteCards() {
		DynamicObject dataEntity = this.getModel().getDataEntity();
		// Reloads the bill from storage because workers write progress straight to the tables, so
		// the form model may not reflect stored values.
		DynamicObject load = BusinessDataServiceHelper.loadSingle(dataEntity.getPkValue(), dataEntity.getDynamicObjectType());

		DynamicObjectCollection realEntity = load.getDynamicObjectCollection(REALCARDENTITY);
		for (int j = 0; j < realEntity.size(); j++) {
			DynamicObject dynamicObject = realEntity.get(j);
			// The prefix comes from the form model, not from the reloaded bill.
			int prefix = (int)this.getModel().getValue(PREFIX);

			// For prefix 5 and row 2 this spans 500000200000000 to 500000299999999.
			long startId = splicingCardId(prefix, j, 0L);
			long endId = splicingCardId(prefix, j, 99999999L);
			// 删除批次
			try {
				// Tracker rows on the basedata route go first. Any exception is rethrown, stopping
				// the loop before the bill is saved.
				DB.execute(SYS, DELETE_BOTP, new Object[]{startId, endId});
			} catch (KDException e) {
				throw e;
			}
			// The FA deletes all use the same id range; each table's matching column is noted at
			// its SQL constant.
			DB.execute(FA, DELETE_REAL, new Object[]{startId, endId});
			DB.execute(FA, DELETE_REAL_L, new Object[]{startId, endId});
			DB.execute(FA, DELETE_FIN, new Object[]{startId, endId});
			DB.execute(FA, DELETE_ASSET_FIN_ENTRY, new Object[]{startId, endId});
			DB.execute(FA, DELETE_FIN_LK, new Object[]{startId, endId});
			DB.execute(FA, DELETE_FIN_TC, new Object[]{startId, endId});
			DB.execute(FA, DELETE_DYNAMIC_CARD, new Object[]{startId, endId});

			// 将造卡进度和索引还原
			dynamicObject.set(REALCURPROGRESS, 0);
			// Resetting the counter to 0 makes the next run start ids at counter 0 again. Progress
			// 0 marks the row as unfinished for insertCards.
			dynamicObject.set(CURCARDID, 0);
			dynamicObject.set(CURASSETINDEX, 0);
			dynamicObject.set(CURMONTHINDEX, 0);
			dynamicObject.set(GEN_CARD_TIME, 0);
		}

		// 将总的造卡状态改为初始化
		load.set("gencardstatus", "0");
		// 总的已用时间还原
		load.set("totalgencardtime", 0);
		// Status "0" is the only value insertCards accepts, so this save allows a fresh generation
		// run.
		SaveServiceHelper.save(new DynamicObject[]{load});
		getView().updateView();
	}

	/**
	 * Gatekeeper for generation: only a bill whose stored status is "0" is processed, and the
	 * status is switched to "1" before any row is queued.
	 */
	private void insertCards() {
		long beginTime = System.currentTimeMillis();

		IDataModel model = this.getModel();
		// 造卡动作开始之前先将bill状态修改为”造卡中“
		Object pkValue = model.getDataEntity().getPkValue();
		// Status is read from the table, not the model, since workers and other clicks change it
		// directly in SQL.
		String querySql = "select fgencardstatus from t_fa_card_insert where fid = ?";
		DataSet billStatusDataSet = DB.queryDataSet("query bill status", FA, querySql, new Object[]{pkValue});

		if (billStatusDataSet.hasNext()) {
			String genCardStatus = billStatusDataSet.next().getString("fgencardstatus");
			if ("0".equals(genCardStatus)) {
				// The status update commits in a new transaction before the workers start. A
				// second click therefore finds "1" and only logs.
				try (TXHandle tx = TX.requiresNew()) {
					String updateStatus = "update t_fa_card_insert set fgencardstatus = ? where fid = ?";
					DB.execute(FA, updateStatus, new Object[]{"1", pkValue});
				}
				DynamicObjectCollection realEntity = model.getEntryEntity(REALCARDENTITY);
				for (int j = 0; j < realEntity.size(); j++) {
					DynamicObject dynamicObject = realEntity.get(j);
					// Rows already at progress 100 are skipped; the others start from their
					// current curcardid value in the model.
					if (dynamicObject.getInt(REALCURPROGRESS) != 100) {
						// The shared beginTime lets the last finishing worker record total time
						// measured from this click.
						insertCard(dynamicObject, j, beginTime);
					}
				}

			} else {
				// Any status other than "0", including "1" while generation runs, only produces a
				// log line.
				logger.info("单据状态为:" + genCardStatus);
			}
		} else {
			logger.error("找不到单据");
		}
		// Closed on every path after the status check.
		billStatusDataSet.close();

	}

	/**
	 * Deletes only the tracker rows, on the basedata route, for the counter range of the row's
	 * last batch.
	 */
	private void deleteLastData(DynamicObject dynamicObject, int j) {
		long curCardid = dynamicObject.getLong(CURCARDID);
		int qty = dynamicObject.getInt(QTY);
		// The prefix has to match the value used when the ids were built, or the range misses the
		// rows.
		int prefix = (int)this.getModel().getValue(PREFIX);

		// Range spans the last qty counters issued for this row; curcardid already points past the
		// last inserted card, hence the -qty and -1. Example: curcardid 2001, qty 1000 gives
		// counters 1001 to 2000.
		long startid = splicingCardId(prefix, j, curCardid - qty);
		long endid = splicingCardId(prefix, j, curCardid - 1);
		// 删除批次
		try {
			// Failures are rethrown unchanged to the operation caller.
			DB.execute(SYS, DELETE_BOTP, new Object[]{startid, endid});
		} catch (KDException e) {
			throw e;
		}
	}

	/**
	 * Queues one worker for entry row j. The row index is part of every id the worker builds, and
	 * the row's primary key is used for progress updates.
	 */
	private void insertCard(DynamicObject dynamicObject, int j, long beginTime) {
		THREADPOOL.execute(() -> {
			logger.info("分录第" + (j + 1) + "行开始准备插入数据...");
			long startTime = System.currentTimeMillis();
			// 获取分录id
			Object entryPkValue = dynamicObject.getPkValue();

			// 获取批次前缀
			int prefix = (int)this.getModel().getValue(PREFIX);
			DynamicObject assetunit = dynamicObject.getDynamicObject(ASSETUNIT);
			// 资产单位id
			long assetunitId = assetunit.getLong("id");
			// 资产单位编号
			String assetunitNumber = assetunit.getString("number");
			// 资产类别id
			long assetCatId = dynamicObject.getDynamicObject(ASSCAT).getLong("id");

			// Counts are read once, when the task starts, so later edits to the row do not affect
			// a running worker.
			int monthqty = dynamicObject.getInt(MONTHQTY);
			int total = dynamicObject.getInt(TOTALQTY);
			int qty = dynamicObject.getInt(QTY);
			int dyqty = dynamicObject.getInt(DYQTY);
			// 供应商
			long supplierId = dynamicObject.getLong(Fa.id("supplier"));
			// 卡片序号
			long curCardid = dynamicObject.getLong(CURCARDID);
			// 用于存储账簿id
			List<Long> assetbookIds = new ArrayList<>(2);
			// key - 账簿id value - 折旧用途
			Map<Long, Long> assetbookAndDepreuse = new HashMap<>(2);
			// key - 账簿id value - 启用期间的期间号
			Map<Long, Integer> bookId2YearPeriod = new HashMap<>(2);
			// key - 账簿id value - 本币 Id
			Map<Long, Long> bookId2CurrencyId = new HashMap<>(2);
			// 主账簿启用期间结束日期
			Date mainBookEnableData = new Date();
			// key - 账簿id value - 是否从本期间开始折旧
			Map<Long, Boolean> bookId2DepTime = new HashMap<>(2);
			// key - 账簿id value - 折旧月份
			Map<Long, Integer> bookId2DepMonth = new HashMap<>(2);
			// key - 账簿id value - 折旧方法
			Map<Long, Long> bookId2DepMethod = new HashMap<>(2);
			// key - 账簿id value - 净残值率
			Map<Long, BigDecimal> bookId2NetRate = new HashMap<>(2);
			// key - 账簿id value - 本位币金额精度
			Map<Long, Integer> bookId2CurrencyRate = new HashMap<>(2);

			// 查询账簿
			Map<Object, DynamicObject> load = BusinessDataServiceHelper.loadFromCache("fa_assetbook", new QFilter[]{new QFilter("org", "=", assetunitId)});
			logger.info("分录第" + (j + 1) + "行查询账簿数量：" + load.size());
			// With no book for the asset unit, the task ends without writing anything. Row
			// progress stays below 100, so the bill never reaches status "2".
			if (load.size() == 0) {
				return;
			}
			// Collects, per book, its depreciation use, currency, start period number, policy
			// values and amount precision. The order of assetbookIds is the order of the loaded
			// map's values.
			for (DynamicObject v : load.values()) {
				long bookId = v.getLong("id");
				assetbookIds.add(bookId);
				assetbookAndDepreuse.put(bookId, v.getLong(Fa.id("depreuse")));
				bookId2CurrencyId.put(bookId, v.getLong(Fa.id("basecurrency")));
				bookId2YearPeriod.put(bookId, v.getDynamicObject("startperiod").getInt("periodnumber"));
				logger.info("分录第" + (j + 1) + "行即将开始查询政策");
				DynamicObject deprepolicy = null;
				// The policy is looked up by the book's depreciation system and the row's
				// category. A failure is logged and the result stays null.
				try {
					deprepolicy = AssetPolicyUtil.getByDepreSystemAndCat(v.getDynamicObject("depresystem").getPkValue(), assetCatId);
				} catch (Exception e) {
					String msg = e.getMessage();
					logger.error("分录第" + (j + 1) + "行查询政策结束，异常信息：" + msg);
				}
				String logMsg = String.format(ResManager.loadKDString("分录第%1s行查询政策结束，账簿政策id：%2s，资产类别id：%3s,查询结果分录id：%4s。", "FaRealCardInsertPlugin_0", "fi-fa-upgradeservice", new Object[0]), j + 1, v.getLong(Fa.id("depresystem")),
					assetCatId, deprepolicy == null ? 0 : deprepolicy.getPkValue());
				logger.info(logMsg);
				// A depretime of "NEW" means the card's own period also counts as depreciated;
				// this later adds one to the period count.
				bookId2DepTime.put(bookId, "NEW".equals(deprepolicy.getString("depretime")));
				// Expected use in years becomes months, so 5 years gives 60.
				bookId2DepMonth.put(bookId, deprepolicy.getInt("expectuse") * 12);
				bookId2DepMethod.put(bookId, deprepolicy.getLong(Fa.id("depremethod")));
				// 净残值率
				bookId2NetRate.put(bookId, deprepolicy.getBigDecimal("netresidualvalrate"));
				// 精度
				bookId2CurrencyRate.put(bookId, v.getDynamicObject("basecurrency").getInt("amtprecision"));
				// The end date of the main book's start period anchors the month loop; if no book
				// is flagged main, it stays at the current time.
				if (v.getBoolean("ismainbook")) {
					mainBookEnableData = v.getDynamicObject("startperiod").getDate("enddate");
				}
			}
			logger.info("分录第" + (j + 1) + "行mainBookEnableData：" + mainBookEnableData.toString());

			// 查询存放地点
			DynamicObject storeplace = QueryServiceHelper.queryOne("fa_storeplace", "id", new QFilter[0]);
			// One store place, returned by an unfiltered query, is used for every card.
			logger.info("分录第" + (j + 1) + "行查询存放地点结束，存放地点id：" + storeplace);
			Calendar calendar = Calendar.getInstance();
			// count tallies cards since the last in-loop flush. Only that flush resets it, so the
			// tally carries across months.
			int count = 0;
			for (int k = 0; k < monthqty; k++) {
				// Month k dates its cards k+1 months before the anchor: k=0 is one month earlier,
				// k=2 three months earlier.
				calendar.setTime(mainBookEnableData);
				calendar.add(Calendar.MONTH, -(k + 1));
				// 本月卡片日期
				java.sql.Date sqldate = new java.sql.Date(calendar.getTimeInMillis());
				// Per-card lists hold qty entries; per-book lists hold qty times the book count.
				List<Object[]> realParams = new ArrayList<>(qty);
				List<Object[]> realLParams = new ArrayList<>(qty);
				List<Object[]> finParams = new ArrayList<>((qty * assetbookAndDepreuse.size()));
				List<Object[]> assetFinEntryParams = new ArrayList<>((qty * assetbookAndDepreuse.size()));
				List<Object[]> tcParams = new ArrayList<>(qty * assetbookAndDepreuse.size());
				List<Object[]> lkParams = new ArrayList<>(qty * assetbookAndDepreuse.size());
				// 活资产
				List<Object[]> dynamicCardParams = new ArrayList<>((dyqty * assetbookAndDepreuse.size()));
				List<Object[]> botpParams = new ArrayList<>((qty * assetbookAndDepreuse.size()));
				// 分录id数组
				long[] finEntryIds = DBServiceHelper.genLongIds("t_fa_asset_finentry", qty * assetbookAndDepreuse.size());
				// 关联表数组
				long[] lkids = DBServiceHelper.genLongIds("t_fa_card_fin_lk", qty * assetbookAndDepreuse.size());
				// 分录关联表
				long[] tcids = DBServiceHelper.genLongIds("t_fa_card_fin_tc", qty * assetbookAndDepreuse.size());
				// 批次
				long[] botpids = DBServiceHelper.genLongIds("t_botp_billtracker", qty * assetbookAndDepreuse.size());
				// 活资产
				long[] dyids = DBServiceHelper.genLongIds("t_fa_card_dynamic", dyqty * assetbookAndDepreuse.size());
				// 卡片附表
				String[] realLids = DBServiceHelper.genStringIds("t_fa_card_real_l", qty);
				// Ids for the whole month were generated just above, which is why they are indexed
				// by card and book rather than drawn per row.
				logger.info("分录第" + (j + 1) + "行,第" + (k + 1) + "个月开始准备数据...");
				try {
					// qty cards per month. The counter is not reset between months, so month k
					// continues where month k-1 stopped.
					for (int i = 0; i < qty; i++) {
						// 卡片信息参数
						Object[] param = new Object[15];
						// Real card id from prefix, row and counter. Example: prefix 5, row 2,
						// counter 123 gives 500000200000123.
						long realId = splicingCardId(prefix, j, curCardid);
						// Number format is unit number, prefix, then row and counter separated by
						// hyphens; it serves as both number and bill number of the real and
						// financial cards.
						String number = assetunitNumber + prefix + "-" + j + "-" + curCardid;
						// The order follows the placeholders in INSERT_REAL_CARDS: master id,
						// create time, use date, org, asset unit, store place, account date, name,
						// category, department, id, number, bill number, modify time, supplier.
						// Master id equals the card's own id.
						param[0] = realId;
						param[1] = sqldate;
						param[2] = sqldate;
						param[3] = assetunitId;
						param[4] = assetunitId;
						param[5] = storeplace.getLong("id");
						param[6] = sqldate;
						param[7] = "test" + j + "-" + curCardid;
						param[8] = assetCatId;
						// 使用部门
						param[9] = assetunitId;
						param[10] = realId;
						param[11] = number;
						param[12] = number;
						// 修改时间
						param[13] = sqldate;
						param[14] = supplierId;
						realParams.add(param);

						// 附表数据
						Object[] realLparam = new Object[3];
						// The localized name row binds id, pre-generated string pk and name; its
						// name omits the row index used in the card's own name.
						realLparam[0] = realId;
						realLparam[1] = realLids[i];
						realLparam[2] = "test" + curCardid;
						realLParams.add(realLparam);
						// One financial card, finentry row, link, tc and tracker row per asset
						// book.
						for (int u = 0; u < assetbookAndDepreuse.size(); u++) {
							int valCoefficient = RANDOM.nextInt(29) + 1;
							long assetbookId = assetbookIds.get(u);
							long depreuseId = assetbookAndDepreuse.get(assetbookId);
							Object[] finparam = new Object[26];
							Object[] tcparam = new Object[5];
							Object[] lkparam = new Object[4];
							Object[] botpparam = new Object[4];
							Object[] assetFinParam = new Object[5];
							// Flattens (card i, book u) into the month's id arrays. With 2 books,
							// i=3 and u=1 give index 7.
							int idIndex = i * assetbookAndDepreuse.size() + u;
							// Book u shifts the counter by total times u. With total 5000 and
							// counter 12, book 0 reuses the real card id and book 1 uses counter
							// 5012.
							long finId = splicingCardId(prefix, j, curCardid + total * u);
							// 原值
							Integer depMonth = bookId2DepMonth.get(assetbookId);
							// Original value is 25 x months x coefficient. For 60 months and
							// coefficient 4 this is 6000.
							int originalVal = BASEACCUMDEPRE * depMonth * valCoefficient;

							BigDecimal rate = bookId2NetRate.get(assetbookId);
							// The rate is a percentage rounded to the currency precision: 6000 at
							// rate 5 with precision 2 gives 300.00. The monthly amount is then
							// (6000 - 300) / 60 = 95.00.
							BigDecimal preResidualVal = new BigDecimal(originalVal).multiply(rate).divide(new BigDecimal(100), bookId2CurrencyRate.get(assetbookId), RoundingMode.HALF_DOWN);
							BigDecimal monthDepre = new BigDecimal(originalVal).subtract(preResidualVal).divide(new BigDecimal(depMonth), bookId2CurrencyRate.get(assetbookId), RoundingMode.HALF_DOWN);

							// 已折旧期间数
							int depreamount = k;
							// Month k has k earlier periods, and a "NEW" policy adds the card's
							// own period. Example: k=2 gives 3, so accumdepre is 285.00 and
							// networth 5715.00.
							boolean depTime = bookId2DepTime.get(assetbookId);
							if (depTime) {
								depreamount++;
							}
							// 累计折旧
							BigDecimal accumdepre = monthDepre.multiply(new BigDecimal(depreamount));
							// 净值
							BigDecimal networth = new BigDecimal(originalVal).subtract(accumdepre);
							// 本年累计折旧
							BigDecimal addUpYearDep;
							// 如果目前折旧期间为0（假设折旧开始日期对折旧期间有影响），则0
							if (depreamount == 0) {
								addUpYearDep = BigDecimal.ZERO;
							} else {
								// yearPeriod counts the periods before the book's start period
								// number within the year.
								int yearPeriod = bookId2YearPeriod.get(assetbookId) - 1;
								// 如果大于一年期间，则取折旧期间
								if (yearPeriod > depreamount) {
									// Year-to-date depreciation uses the smaller of depreamount
									// and yearPeriod. With start period 4 and depreamount 5 it is
									// 3 x 95 = 285.
									addUpYearDep = monthDepre.multiply(new BigDecimal(depreamount));
								} else {
									addUpYearDep = monthDepre.multiply(new BigDecimal(yearPeriod));
								}
							}

							// Slots 0 to 25 follow the placeholders of INSERT_FIN_CARDS in order.
							// The monthly depreciation column is a literal 0 in that SQL, so
							// monthDepre only feeds the accumulated and year-to-date figures.
							finparam[0] = sqldate;
							finparam[1] = realId;
							finparam[2] = assetunitId;
							finparam[3] = sqldate;
							// 累计折旧
							finparam[4] = accumdepre;
							finparam[5] = depreuseId;
							finparam[6] = assetCatId;
							finparam[7] = assetunitId;
							finparam[8] = finId;
							finparam[9] = depreamount;
							finparam[10] = number;
							finparam[11] = assetbookId;
							// 净值
							finparam[12] = networth;
							finparam[13] = number;
							// 净额
							finparam[14] = networth;
							finparam[15] = sqldate;
							// 预计净残值
							finparam[16] = preResidualVal;
							finparam[17] = realId;
							// 原值
							finparam[18] = originalVal;
							// 本年累计折旧
							finparam[19] = addUpYearDep;
							// Bound to the additional depreciation amount column.
							finparam[20] = 0;
							// 本位币id
							finparam[21] = bookId2CurrencyId.get(assetbookId);
							// 预计使用期间数
							finparam[22] = bookId2DepMonth.get(assetbookId);
							// 原币金额 - 原币原值
							finparam[23] = originalVal;
							// 折旧方法
							finparam[24] = bookId2DepMethod.get(assetbookId);
							finparam[25] = bookId2CurrencyId.get(assetbookId);
							finParams.add(finparam);
							// Links the real card to its financial card, with seq u+1 and the
							// financial card id used as both current and original card.
							assetFinParam[0] = realId;
							assetFinParam[1] = finEntryIds[idIndex];
							assetFinParam[2] = (u + 1);
							assetFinParam[3] = finId;
							assetFinParam[4] = finId;
							assetFinEntryParams.add(assetFinParam);

							// Binds FID, FSBILLID, FPKID and FSID; the sequence and source table
							// id are fixed in the SQL.
							lkparam[0] = finId;
							lkparam[1] = realId;
							lkparam[2] = lkids[idIndex];
							lkparam[3] = realId;

							lkParams.add(lkparam);

							// Binds FID, FSBILLID, FTBILLID, FTID and FSID; both table ids are
							// fixed in the SQL.
							tcparam[0] = tcids[idIndex];
							tcparam[1] = realId;
							tcparam[2] = finId;
							tcparam[3] = finId;
							tcparam[4] = realId;
							tcParams.add(tcparam);

							// 占比
							if (i < dyqty) {
								// Only the first dyqty cards of each month get dynamic rows, so
								// idIndex stays below dyqty x books. With dyqty 2 and 2 books, i=1
								// and u=1 give 3, which is less than 4.
								Object[] dyparam = new Object[6];
								dyparam[0] = dyids[idIndex];
								dyparam[1] = assetbookId;
								dyparam[2] = assetbookId;
								dyparam[3] = realId;
								dyparam[4] = depreuseId;
								dyparam[5] = sqldate;
								dynamicCardParams.add(dyparam);
							}
							// Tracker rows are flushed to the basedata route before the FA tables
							// in saveCards.
							botpparam[0] = botpids[idIndex];
							botpparam[1] = realId;
							botpparam[2] = sqldate;
							botpparam[3] = finId;
							botpParams.add(botpparam);
						}
						// The counter advances once per card, after all of its books.
						curCardid++;
						// Progress is counter x 100 / total, cast to int. Counter 2500 of total
						// 10000 gives 25.
						if (++count == BATCH_SIZE) {
							saveCards(realParams, realLParams, assetFinEntryParams, finParams, tcParams, lkParams, dynamicCardParams, botpParams, assetunitNumber, (int)(curCardid * 100 / total), entryPkValue, k);
							count = 0;
						}
					}
				} catch (Exception e) {
					// The rethrow ends this worker; row progress keeps its last flushed value.
					logger.error("分录第" + (j + 1) + "行,第" + (k + 1) + "个月开始准备数据异常：" + e.getMessage());
					throw e;
				}

				// Flushes the cards left over at the end of the month without resetting count.
				if (!realParams.isEmpty()) {
					saveCards(realParams, realLParams, assetFinEntryParams, finParams, tcParams, lkParams, dynamicCardParams, botpParams, assetunitNumber, (int)(curCardid * 100 / total), entryPkValue, k);
				}
				logger.info("分录第" + (j + 1) + "行,第" + (k + 1) + "个月数据造数完成");
			}

			long endTime = System.currentTimeMillis();
			// Row time is measured in whole seconds from this worker's own start.
			long useTime = (endTime - startTime) / 1000;
			String updateSql = "update t_fa_card_insert_real set fgencardtime = ?, frealcurprogress = 100 where fentryid = ?";
			DB.execute(FA, updateSql, new Object[]{useTime, entryPkValue});
			Object pkValue = this.getModel().getDataEntity().getPkValue();
			// 判断是否所有batch造数都完成
			String querySql = "select a.fid from t_fa_card_insert a left join t_fa_card_insert_real b on a.fid = b.fid where a.fid = ? and b.frealcurprogress != 100";
			// Looks for any row of this bill still below 100; finding none means this worker
			// finished the last row.
			DataSet dataSet = DB.queryDataSet("query card is gen over", FA, querySql, new Object[]{pkValue});
			if (!dataSet.hasNext()) {
				updateSql = "update t_fa_card_insert set ftotalgencardtime = ?, fgencardstatus = ? where fid = ?";
				// Total time runs from the click, through the shared beginTime, and status "2"
				// marks the whole bill as generated.
				useTime = (endTime - beginTime) / 1000;
				DB.execute(FA, updateSql, new Object[]{useTime, "2", pkValue});
			}
			dataSet.close();
		});

	}

	/**
	 * Writes one batch and reports progress. The tracker insert on the basedata route runs first,
	 * then the FA tables: real, localized, finentry, financial, tc, link and dynamic.
	 */
	private void saveCards(List<Object[]> result, List<Object[]> realLresult, List<Object[]> assetFinParams, List<Object[]> finresult, List<Object[]> tcresult, List<Object[]> lkresult, List<Object[]> dynamicresult, List<Object[]> botpresult, String assetunitNumber, int curprogress, Object entryPkValue, int monthqtyIndex) {
		String loginfo = "";

		// 保存系统库
		try {
			DB.executeBatch(SYS, INSERT_BOTP, botpresult);
			loginfo = "InsertCard assetunitNumber:  " + assetunitNumber + "  monthIndex" + monthqtyIndex + "  sysSaveSuccess";
			// The tracker list is cleared right after its own write, so a later FA failure leaves
			// only the FA lists still filled.
			botpresult.clear();
		} catch (Exception e) {
			loginfo = e.getMessage();
			throw e;
		} finally {
			// Logs under the same label whether loginfo holds the success text or the exception
			// message.
			logger.info("InsertCardErrorReason: " + loginfo);
		}

		try {
			// The FA lists are cleared only after every insert and the progress update succeed, so
			// the caller can keep reusing them.
			DB.executeBatch(FA, INSERT_REAL_CARDS, result);
			DB.executeBatch(FA, INSERT_REAL_L, realLresult);
			DB.executeBatch(FA, INSERT_ASSET_FIN_ENTRY, assetFinParams);
			DB.executeBatch(FA, INSERT_FIN_CARDS, finresult);
			DB.executeBatch(FA, INSERT_FIN_TC, tcresult);
			DB.executeBatch(FA, INSERT_FIN_LK, lkresult);
			// The dynamic list is empty for batches that hold none of the month's first dyqty
			// cards.
			if (dynamicresult.size() > 0) {
				DB.executeBatch(FA, INSERT_DYNAMIC, dynamicresult);
			}
			// 更新进度
			DB.execute(FA, "update t_fa_card_insert_real set frealcurprogress = ? where fentryid = ?", new Object[]{curprogress, entryPkValue});

			loginfo = "InsertCard assetunitNumber:   " + assetunitNumber + "  monthIndex" + monthqtyIndex + "  fiSaveSuccess";

			result.clear();
			realLresult.clear();
			assetFinParams.clear();
			finresult.clear();
			tcresult.clear();
			lkresult.clear();
			dynamicresult.clear();
		} catch (Exception e) {
			// The message is logged by finally, and the exception then propagates to insertCard.
			loginfo = e.getMessage();

			throw e;
		} finally {
			logger.info("InsertCardErrorReason: " + loginfo);
		}
	}

	/**
	 * Builds a card id as a 17-digit decimal string: prefix padded to 3 digits, entry row index to
	 * 6, counter to 8. Example: prefix 5, row 2, counter 123 gives "005" + "000002" + "00000123" =
	 * 5000002 00000123 as a long. A prefix above 999, a row above 999999 or a counter above
	 * 99999999 widens its part and shifts the others, so ids from different batches or rows can
	 * collide. The formats are shared by the worker threads, so one call formats at a time.
	 */
	private static synchronized Long splicingCardId(int prefix, int index, long curCount) {
		// Three fixed-width parts make up to 17 digits, which fits in a long.
		String cardId = PREFIX_FORMAT.format(prefix) + INDEX_FORMAT.format(index) + COUNT_FORMAT.format(curCount);
		return Long.parseLong(cardId);
	}

}
