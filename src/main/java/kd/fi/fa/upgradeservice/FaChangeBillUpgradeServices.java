/*
 * Migrates legacy fixed-asset change bills of five kinds into the model of the fa_change_dept
 * entity type, as one upgrade step. upgradeChangebill first queries the ids of each old bill kind,
 * then converts them section by section. Each section handles department, asset category, use
 * status, original value and usage period changes in that order. For each bill whose change type
 * is still empty, it sets a fixed change type and voucher flag. Each old entry becomes
 * field-change rows (fieldentry), real-card rows (realentry) and financial-card rows (finentry),
 * built from before/after card JSON snapshots parsed into FaCard. The bills are then saved. The
 * private helpers fill single rows or look up periods and financial cards, and share no state
 * apart from the logger.
 */
package kd.fi.fa.upgradeservice;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.ExceptionUtils;
import kd.fi.fa.business.model.FaCard;
import kd.fi.fa.business.model.FaUseDepartment;

public class FaChangeBillUpgradeServices implements IUpgradeService {
	/**
	 * Each section logs bill ids, entry card ids and the raw before/after JSON, so a failed
	 * conversion can be traced to a specific entry.
	 */
	private final static Log log = LogFactory.getLog("kd.fi.fa.upgradeservice.FaChangeBillUpgradeServices");

	/**
	 * Upgrade entry point; its four parameters are ignored. Any exception thrown by any section is
	 * caught and returned as a failed result carrying the stack trace, instead of propagating.
	 */
	public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
		UpgradeResult result = new UpgradeResult();
		try {
			upgradeChangebill();
			result.setSuccess(true);
			log.info("UPGRADE_CHANGEBILL_SUCCESS");
		} catch (Exception e) {
			result.setSuccess(false);
			log.info("UPGRADE_CHANGEBILL_ERROR");
			result.setErrorInfo("UPGRADE_CHANGEBILL_ERROR" + ExceptionUtils.getExceptionStackTraceMessage(e));
		}
		return result;
	}

	/**
	 * All five id queries run up front; a section runs only when its query found at least one
	 * bill, because collectionToArray turns an empty result into null.
	 */
	public void upgradeChangebill() {
		// 1使用部门变更
		DynamicObjectCollection changeDeptIds = QueryServiceHelper.query("fa_change_dept", "id",
				new QFilter[] { new QFilter("oldchangetype", "=",
						"使用部门变更") });
		// 2实时资产变更-资产类别变更
		DynamicObjectCollection changeAssetcatIds = QueryServiceHelper.query("fa_change_assetcat", "id",
				new QFilter[] { new QFilter("changetype", "=",
						"资产类别变更") });
		// 3原值变更
		DynamicObjectCollection changeOrivalIds = QueryServiceHelper.query("fa_change_originval", "id",
				new QFilter[] { new QFilter("changetype", "=",
						"原值变更") });
		// 4使用期间变更
		DynamicObjectCollection changePeriodIds = QueryServiceHelper.query("fa_change_period", "id",
				new QFilter[] { new QFilter("changetype", "=",
						"使用期间变更") });
		// 5使用状态变更
		DynamicObjectCollection changeUsestatusIds = QueryServiceHelper.query("fa_change_usestatus", "id",
				new QFilter[] { new QFilter("changetype", "=", "CHG_USESTATUS") });
		// 将每一个集合转变为数组形式
		Long[] deptBillIds = collectionToArray(changeDeptIds);
		// Department bills are loaded directly with the new model's entity type and changed in
		// place; in this type the old entry fields carry suffixed names such as realcard2,
		// aftrealcard1 and bf_fin_info1.
		if (deptBillIds != null) {
			DynamicObject[] changebills = BusinessDataServiceHelper.load(deptBillIds,
					MetadataServiceHelper.getDataEntityType("fa_change_dept"));
			for (DynamicObject changebill : changebills) {
				// Only bills whose change type is still empty are converted; setting changetype_id
				// below fills it, so once a bill is saved it is not converted a second time.
				if (changebill.getDynamicObject("changetype") == null) {
					log.info("dept:" + changebill.getLong("id"));
					Date changedate = changebill.getDate("changedate");
					long orgId = changebill.getLong("org_id");
					// Fixed change-type id and voucher flag for converted department bills, used
					// as given.
					changebill.set("changetype_id", 733953285719123968L);
					changebill.set("voucherflag", "A");
					DynamicObjectCollection oldentrys = changebill.getDynamicObjectCollection("changebillentry");
					// seq numbers fieldentry rows across all entries of the bill and realSeq
					// numbers realentry rows; one old entry can add zero to three field rows but
					// always exactly one real row.
					int seq = 1;
					int realSeq = 1;
					DynamicObjectCollection fieldentry = changebill.getDynamicObjectCollection("fieldentry");
					for (DynamicObject oldent : oldentrys) {
						DynamicObject realcardAft = oldent.getDynamicObject("aftrealcard1");
						DynamicObject realcard = oldent.getDynamicObject("realcard2");
						// An entry without a real card is skipped before its JSON is parsed, so it
						// produces no rows and consumes no sequence numbers.
						if (realcard == null) {
							continue;
						}
						DynamicObject bfFinInfo = oldent.getDynamicObject("bf_fin_info1");
						DynamicObject aftFinInfo = oldent.getDynamicObject("af_fin_info1");
						String bfrchg = oldent.getString("bfrchg");
						log.info("bfchange:" + bfrchg);
						// bfrchg and aftchg hold JSON snapshots of the card before and after the
						// change; fastjson maps them onto FaCard.
						FaCard bfcard = JSONObject.parseObject(bfrchg, FaCard.class);
						String aftchg = oldent.getString("aftchg");
						log.info("aftchange:" + aftchg);
						FaCard aftcard = JSONObject.parseObject(aftchg, FaCard.class);
						List<FaUseDepartment> aftUseDepartment = aftcard.getUseDepartment();
						List<FaUseDepartment> bfUseDepartment = bfcard.getUseDepartment();
						Map<String, String> bfFieldValue = new HashMap<String, String>();
						Map<String, String> aftFieldValue = new HashMap<String, String>();
						// Only the first use department of each snapshot is compared; when the
						// after list is present, the before list must also hold at least one
						// element.
						if (aftUseDepartment != null) {
							long aftuseDpt = aftUseDepartment.get(0).getUseDepartmentId();
							// A zero department id counts as unset and produces no field row.
							if (aftuseDpt != 0L) {
								// The maps hold exactly one key while the row is written, because
								// putnewEntryForDept copies only the first map entry; removing the
								// key afterwards keeps it out of the next field's row. Example:
								// department 1001 changed to 2002 yields field
								// fa_card_real.headusedept, before "1001", after "2002".
								aftFieldValue.put("fa_card_real.headusedept", String.valueOf(aftuseDpt));
								bfFieldValue.put("fa_card_real.headusedept",
										String.valueOf(bfUseDepartment.get(0).getUseDepartmentId()));
								putnewEntryForDept(fieldentry.addNew(), oldent, bfFieldValue, aftFieldValue, seq++);
								aftFieldValue.remove("fa_card_real.headusedept");
								bfFieldValue.remove("fa_card_real.headusedept");
							}
							// Same one-key pattern for the use person, again taken from the first
							// department entry.
							long aftuserid = aftUseDepartment.get(0).getUsePersonId();
							if (aftuserid != 0L) {
								aftFieldValue.put("fa_card_real.headuseperson", String.valueOf(aftuserid));
								bfFieldValue.put("fa_card_real.headuseperson",
										String.valueOf(bfUseDepartment.get(0).getUsePersonId()));
								putnewEntryForDept(fieldentry.addNew(), oldent, bfFieldValue, aftFieldValue, seq++);
								aftFieldValue.remove("fa_card_real.headuseperson");
								bfFieldValue.remove("fa_card_real.headuseperson");
							}
						}
						// Whether a store place row is written depends on the before snapshot
						// only. Example: before 5, after 0 gives a row with "5" and "0"; before 0
						// gives no row, whatever the after value is.
						long storePlace = bfcard.getStorePlace();
						if (storePlace != 0L) {
							bfFieldValue.put("fa_card_real.storeplace", String.valueOf(storePlace));
							aftFieldValue.put("fa_card_real.storeplace", String.valueOf(aftcard.getStorePlace()));
							putnewEntryForDept(fieldentry.addNew(), oldent, bfFieldValue, aftFieldValue, seq++);
							aftFieldValue.remove("fa_card_real.storeplace");
							bfFieldValue.remove("fa_card_real.storeplace");
						}
						// Adds one real-card row per entry, even when no field row was written for
						// it.
						DynamicObjectCollection realentries = changebill.getDynamicObjectCollection("realentry");
						DynamicObject realentryRow = realentries.addNew();
						realentryRow.set("seq", realSeq++);
						realentryRow.set("realcard", realcard);
						realentryRow.set("aftrealcard", realcardAft);
						// The period is looked up anew for each entry from the bill's org and
						// change date; all versions of the card sharing its master id are searched
						// for financial cards valid in that period.
						upgradeRealchangeFinEntry(realcard.getLong("masterid"),
								realentryRow, getMainBookPeriodByOrgAndDate(orgId, changedate), bfFinInfo, aftFinInfo);
					}
				}
			}
			// Saves every loaded department bill, including skipped ones, and the logged count is
			// the number loaded, not the number converted.
			SaveServiceHelper.save(changebills);
				log.info("DEPT_SUCCECC:" + changebills.length);
		}

		// Asset category section; the same ids are loaded twice, once with the old entity type to
		// read entries and once with the new type to write them.
		Long[] assetBillIds = collectionToArray(changeAssetcatIds);
		if (assetBillIds != null) {
			DynamicObject[] changebills = BusinessDataServiceHelper.load(assetBillIds,
					MetadataServiceHelper.getDataEntityType("fa_change_assetcat"));
			// The two arrays are paired by position through i, so both loads must return the same
			// bills in the same order.
			DynamicObject[] changebillsNewModel = BusinessDataServiceHelper.load(assetBillIds,
					MetadataServiceHelper.getDataEntityType("fa_change_dept"));
			int i = 0;
		    log.info("ASSET_BEGIN---------------------------");
			for (DynamicObject changebill : changebills) {
				log.info("ASSET_ID:"+changebill.getLong("id"));
				DynamicObject newChangeBill = changebillsNewModel[i++];
				if (newChangeBill.getDynamicObject("changetype") == null) {
					log.info("ASSET_NEW_ID:"+newChangeBill.getLong("id"));
					Date changedate = changebill.getDate("changedate");
					long orgId = changebill.getLong("org_id");
					newChangeBill.set("changetype_id", 733956917239801856L);
					newChangeBill.set("voucherflag", "C");
					DynamicObjectCollection oldentrys = changebill.getDynamicObjectCollection("changebillentry");
					// Here one field row and one real row are written per entry with the same seq
					// value; seq is raised only after both, so skipped entries leave no gaps.
					int seq = 1;
					DynamicObjectCollection fieldentry = newChangeBill.getDynamicObjectCollection("fieldentry");
					for (DynamicObject oldent : oldentrys) {
					       log.info("OLD_ENTRY_REAL:"+(oldent.getDynamicObject("realcard")==null?"null":oldent.getDynamicObject("realcard").getLong("id")));
						DynamicObject bfFinInfo = oldent.getDynamicObject("bf_fin_info");
						DynamicObject aftFinInfo = oldent.getDynamicObject("af_fin_info");
						DynamicObject realcardAft = oldent.getDynamicObject("aftrealcard");
						DynamicObject realcard = oldent.getDynamicObject("realcard");
						if (realcard == null) {
							continue;
						}
						String bfrchg = oldent.getString("bfrchg");
					    log.info("ASSET_BFCHANGE:"+bfrchg);
						FaCard bfcard =  JSONObject.parseObject(bfrchg, FaCard.class);
						String aftchg = oldent.getString("aftchg");
					    log.info("ASSET_AFTCHANGE:"+aftchg);
						FaCard aftcard =  JSONObject.parseObject(aftchg, FaCard.class);
						Map<String, String> bfFieldValue = new HashMap<String, String>();
						Map<String, String> aftFieldValue = new HashMap<String, String>();
						// The before and after category values are stored as strings under one
						// key, giving a single field row per entry.
						bfFieldValue.put("fa_card_real.assetcat", String.valueOf(bfcard.getAssetcat()));
						aftFieldValue.put("fa_card_real.assetcat", String.valueOf(aftcard.getAssetcat()));
						
						// isFinChange is false, so only the real card, field values, seq and
						// reason are filled.
						this.upgradeEntry(fieldentry.addNew(), oldent, bfFieldValue, aftFieldValue, false, seq);
						DynamicObjectCollection realentries = newChangeBill.getDynamicObjectCollection("realentry");
						DynamicObject realentryRow = realentries.addNew();
						realentryRow.set("realcard", realcard);
						realentryRow.set("aftrealcard", realcardAft);
						realentryRow.set("seq", seq);
						this.upgradeRealchangeFinEntry(realcard.getLong("masterid"),
								realentryRow, getMainBookPeriodByOrgAndDate(orgId, changedate), bfFinInfo, aftFinInfo);
						seq++;
					}
				}
			}
			 // Only the new-model array is saved; the old-model bills are read but never written.
			 SaveServiceHelper.save(changebillsNewModel);
			log.info("ASSETCAT_SUCCESS:" + changebillsNewModel.length);
		}

		// Use status section, same structure as the asset category section: one field row and one
		// real row per entry with a real card.
		Long[] usestatusBillIds = collectionToArray(changeUsestatusIds);
		if (usestatusBillIds != null) {
			 log.info("STATUS_BEGIN---------------------------");
			DynamicObject[] changebills = BusinessDataServiceHelper.load(usestatusBillIds,
					MetadataServiceHelper.getDataEntityType("fa_change_usestatus"));
			DynamicObject[] changebillsNewModel = BusinessDataServiceHelper.load(usestatusBillIds,
					MetadataServiceHelper.getDataEntityType("fa_change_dept"));

			int i = 0;
			for (DynamicObject changebill : changebills) {
				log.info("STATUS_OLD:"+changebill.getLong("id"));
				DynamicObject newChangeBill = changebillsNewModel[i++];
				if (newChangeBill.getDynamicObject("changetype") == null) {
					log.info("STATUS_NEW:"+newChangeBill.getLong("id"));
					Date changedate = changebill.getDate("changedate");
					long orgId = changebill.getLong("org_id");
					// Fixed change-type id and voucher flag for converted use status bills, used
					// as given.
					newChangeBill.set("changetype_id", 733957210648143872L);
					newChangeBill.set("voucherflag", "A");
					DynamicObjectCollection oldentrys = changebill.getDynamicObjectCollection("changebillentry");
					DynamicObjectCollection fieldentry = newChangeBill.getDynamicObjectCollection("fieldentry");
					int seq = 1;
					for (DynamicObject oldent : oldentrys) {
					   log.info("STATUS_ENTITY_REAL:"+(oldent.getDynamicObject("realcard")==null?"null":oldent.getDynamicObject("realcard").getLong("id")));
						DynamicObject bfFinInfo = oldent.getDynamicObject("bf_fin_info");
						DynamicObject aftFinInfo = oldent.getDynamicObject("af_fin_info");
						DynamicObject realcardAft = oldent.getDynamicObject("aftrealcard");
						DynamicObject realcard = oldent.getDynamicObject("realcard");
						if (realcard == null) {
							continue;
						}
						String bfrchg = oldent.getString("bfrchg");
						log.info("STATUS_ENTITY_BFCHANGE:"+bfrchg);
						FaCard bfcard = JSONObject.parseObject(bfrchg, FaCard.class);
						String aftchg = oldent.getString("aftchg");
						log.info("STATUS_ENTITY_AFTCHANGE:"+aftchg);
						FaCard aftcard = JSONObject.parseObject(aftchg, FaCard.class);
						Map<String, String> bfFieldValue = new HashMap<String, String>();
						Map<String, String> aftFieldValue = new HashMap<String, String>();
						bfFieldValue.put("fa_card_real.usestatus", String.valueOf(bfcard.getUseStatus()));
					    aftFieldValue.put("fa_card_real.usestatus", String.valueOf(aftcard.getUseStatus()));
						this.upgradeEntry(fieldentry.addNew(), oldent, bfFieldValue, aftFieldValue, false, seq);
						DynamicObjectCollection realentries = newChangeBill.getDynamicObjectCollection("realentry");
						DynamicObject realentryRow = realentries.addNew();
						realentryRow.set("seq", seq);
						realentryRow.set("realcard", realcard);
						realentryRow.set("aftrealcard", realcardAft);
						this.upgradeRealchangeFinEntry(realcard.getLong("masterid"),
								realentryRow, getMainBookPeriodByOrgAndDate(orgId, changedate), bfFinInfo, aftFinInfo);
						seq++;
					}
				}
			}
			 SaveServiceHelper.save(changebillsNewModel);
			log.info("STATUS_SUCCESS:" + changebillsNewModel.length);
		}

		// Original value section; here several old entries may reference the same real card, and
		// they are grouped under one real-card row with one financial row per entry.
		Long[] changeOrivalBillIds = collectionToArray(changeOrivalIds);
		if (changeOrivalBillIds != null) {
			log.info("ORIVAL_BEGIN-------------------------------");
			DynamicObject[] changebills = BusinessDataServiceHelper.load(changeOrivalBillIds,
					MetadataServiceHelper.getDataEntityType("fa_change_originval"));
			DynamicObject[] changebillsNewModel = BusinessDataServiceHelper.load(changeOrivalBillIds,
					MetadataServiceHelper.getDataEntityType("fa_change_dept"));

			int i = 0;
			for (DynamicObject changebill : changebills) {
				log.info("ORIVAL_OLDBILL:"+changebill.getLong("id"));
				DynamicObject newChangeBill = changebillsNewModel[i++];
				if (newChangeBill.getDynamicObject("changetype") == null) {
				log.info("ORIVAL_NEWBILL:"+newChangeBill.getLong("id"));
					newChangeBill.set("changetype_id", 733956066525898752L);
					newChangeBill.set("voucherflag", "C");

					DynamicObjectCollection oldentrys = changebill.getDynamicObjectCollection("changebillentry");
					// Maps a real card id to the real-card row already created for it in this
					// bill; it is rebuilt for each bill.
					Map<Long, DynamicObject> changeRealEntry = new HashMap<Long, DynamicObject>();
					DynamicObjectCollection fieldentry = newChangeBill.getDynamicObjectCollection("fieldentry");
					int seq = 1;
					int realSeq = 1;
					int finseq = 1;
					for (DynamicObject oldent : oldentrys) {
						// Unlike the earlier sections, the JSON is parsed before the null check,
						// and entries without a real card add nothing.
						log.info("ORIVAL_ENTRY_REAL:"+(oldent.getDynamicObject("realcard")==null?"null":oldent.getDynamicObject("realcard").getLong("id")));
						DynamicObject realcardAft = oldent.getDynamicObject("aftrealcard");
						DynamicObject realcard = oldent.getDynamicObject("realcard");
						String bfrchg = oldent.getString("bfrchg");
						log.info("ORIVAL_ENTRY_BFCHANGE:"+bfrchg);
						FaCard bfcard =  JSONObject.parseObject(bfrchg, FaCard.class);
						String aftchg = oldent.getString("aftchg");
						log.info("ORIVAL_ENTRY_AFTCHANGE:"+aftchg);
						FaCard aftcard =  JSONObject.parseObject(aftchg, FaCard.class);
						
						if (realcard != null) {
							// Example: entries for cards 7, 7, 9 give real row 1 for card 7 with
							// financial rows 1 and 2, then real row 2 for card 9 with financial
							// row 1. finseq is one counter, reset to 1 whenever a new card gets
							// its row.
							if (changeRealEntry.containsKey(realcard.getLong("id"))) {
								DynamicObject changeRealEntryRow = changeRealEntry.get(realcard.getLong("id"));
								DynamicObjectCollection changeFinEntry = changeRealEntryRow.getDynamicObjectCollection("finentry");
								DynamicObject finEntryRow = changeFinEntry.addNew();
								// Financial rows here are copied from the old entry itself, with
								// its currency, instead of being queried as in
								// upgradeRealchangeFinEntry.
								this.upgradeFinchangeFinEntry(finEntryRow, oldent, true, finseq++);
							} else {
								DynamicObjectCollection realentries = newChangeBill.getDynamicObjectCollection("realentry");
								DynamicObject realentryRow = realentries.addNew();
								realentryRow.set("seq", realSeq++);
								realentryRow.set("realcard", realcard);
								realentryRow.set("aftrealcard", realcardAft);
								changeRealEntry.put(realcard.getLong("id"), realentryRow);
								finseq = 1;
								DynamicObjectCollection changeFinEntry = realentryRow.getDynamicObjectCollection("finentry");
								DynamicObject finEntryRow = changeFinEntry.addNew();
								this.upgradeFinchangeFinEntry(finEntryRow, oldent, true, finseq++);
							}
							// Every entry with a real card adds two field rows, original value and
							// pre-residual value, including repeated entries for a card already
							// seen.
							Map<String, String> bfFieldValue = new HashMap<String, String>();
							Map<String, String> aftFieldValue = new HashMap<String, String>();
							bfFieldValue.put("fa_card_fin.originalval", String.valueOf(bfcard.getOriginalVal()));
							aftFieldValue.put("fa_card_fin.originalval", String.valueOf(aftcard.getOriginalVal()));

							// isFinChange true also copies depreciation use, financial card and
							// its currency into the field row.
							this.upgradeEntry(fieldentry.addNew(), oldent, bfFieldValue, aftFieldValue, true, seq++);
							aftFieldValue.remove("fa_card_fin.originalval");
							bfFieldValue.remove("fa_card_fin.originalval");

							bfFieldValue.put("fa_card_fin.preresidualval", String.valueOf(bfcard.getPreResidualVal()));
							aftFieldValue.put("fa_card_fin.preresidualval", String.valueOf(aftcard.getPreResidualVal()));

							this.upgradeEntry(fieldentry.addNew(), oldent, bfFieldValue, aftFieldValue, true, seq++);
							aftFieldValue.remove("fa_card_fin.networth");
							bfFieldValue.remove("fa_card_fin.networth");
						}
					}
				}
			}
			 SaveServiceHelper.save(changebillsNewModel);
			log.info("ORIVAL_SUCCESS:" + changebillsNewModel.length);
		}
		// Usage period section; it groups entries by real card like the original value section,
		// but writes a field row only for the first entry of each card.
		Long[] changePeriodBillIds = collectionToArray(changePeriodIds);
		if (changePeriodBillIds != null) {
			log.info("PERIOD_BEGIN--------------------------------------");
			DynamicObject[] changebills = BusinessDataServiceHelper.load(changePeriodBillIds,
					MetadataServiceHelper.getDataEntityType("fa_change_period"));
			DynamicObject[] changebillsNewModel = BusinessDataServiceHelper.load(changePeriodBillIds,
					MetadataServiceHelper.getDataEntityType("fa_change_dept"));
			int i = 0;
			Map<Long, DynamicObject> changeRealEntry = null;
			for (DynamicObject changebill : changebills) {
				log.info("PERIOD_OLDID:"+changebill.getLong("id"));
				DynamicObject newChangeBill = changebillsNewModel[i++];
				log.info("PERIOD_NEWID:"+newChangeBill.getLong("id"));
				if (newChangeBill.getDynamicObject("changetype") == null) {
					newChangeBill.set("changetype_id", 733956688599902208L);
					newChangeBill.set("voucherflag", "A");
					DynamicObjectCollection oldentrys = changebill.getDynamicObjectCollection("changebillentry");
					// The grouping map is recreated per bill, sized to the bill's entry count, so
					// cards are only grouped within one bill.
					changeRealEntry = new HashMap<Long, DynamicObject>(oldentrys.size());
					int seq = 1;
					int realSeq = 1;
					int finseq = 1;
					DynamicObjectCollection fieldentry = newChangeBill.getDynamicObjectCollection("fieldentry");
					for (DynamicObject oldent : oldentrys) {
						log.info("PERIOD_ENTRY_REAL:"+(oldent.getDynamicObject("realcard")==null?"null":oldent.getDynamicObject("realcard").getLong("id")));
						DynamicObject realcardAft = oldent.getDynamicObject("aftrealcard");
						DynamicObject realcard = oldent.getDynamicObject("realcard");
						String bfrchg = oldent.getString("bfrchg");
						log.info("PERIOD_ENTRY_BFCHANGE:"+bfrchg);
						FaCard bfcard =  JSONObject.parseObject(bfrchg, FaCard.class);
						String aftchg = oldent.getString("aftchg");
						log.info("PERIOD_ENTRY_AFTCHANGE:"+aftchg);
						FaCard aftcard =  JSONObject.parseObject(aftchg, FaCard.class);
						Map<String, String> bfFieldValue = new HashMap<String, String>();
						Map<String, String> aftFieldValue = new HashMap<String, String>();
						if (realcard != null) {
							if (changeRealEntry.containsKey(realcard.getLong("id"))) {
								DynamicObject changeRealEntryRow = changeRealEntry.get(realcard.getLong("id"));
								DynamicObjectCollection changeFinEntry = changeRealEntryRow.getDynamicObjectCollection("finentry");
								DynamicObject finEntryRow = changeFinEntry.addNew();
								// Financial rows here are copied without currency, since the flag
								// passed is false.
								this.upgradeFinchangeFinEntry(finEntryRow, oldent, false, finseq++);
								// 同一实物卡片只记录一次字段变更
								continue;
							} else {
								DynamicObjectCollection realentries = newChangeBill.getDynamicObjectCollection("realentry");
								DynamicObject realentryRow = realentries.addNew();
								realentryRow.set("seq", realSeq++);
								realentryRow.set("realcard", realcard);
								realentryRow.set("aftrealcard",realcardAft);
								changeRealEntry.put(realcard.getLong("id"), realentryRow);
								finseq = 1;
								DynamicObjectCollection changeFinEntry = realentryRow.getDynamicObjectCollection("finentry");
								DynamicObject finEntryRow = changeFinEntry.addNew();
								this.upgradeFinchangeFinEntry(finEntryRow, oldent, false, finseq++);
							}
							// The usage amount before and after becomes the single field row for
							// this card.
							bfFieldValue.put("fa_card_fin.preusingamount", String.valueOf(bfcard.getPreUsingAmount()));
							aftFieldValue.put("fa_card_fin.preusingamount", String.valueOf(aftcard.getPreUsingAmount()));
							this.upgradeEntry(fieldentry.addNew(), oldent, bfFieldValue, aftFieldValue, true, seq++);
						}
					}
				}
			}
			 SaveServiceHelper.save(changebillsNewModel);
			log.info("PERIOD_SUCCESS:" + changebillsNewModel.length);
		}
	}


	/**
	 * Copies one old entry's depreciation use, financial card and before/after financial info into
	 * a finentry row; currency is taken from the entry's currencyvalue only when isorival is true,
	 * otherwise it stays unset.
	 */
	private void upgradeFinchangeFinEntry(DynamicObject newFinEntryRow, DynamicObject oldent, boolean isorival,
			int finSeq) {
		newFinEntryRow.set("depreuse", oldent.getDynamicObject("depreuse"));
		if (isorival)
			newFinEntryRow.set("currency", oldent.getDynamicObject("currencyvalue"));
		newFinEntryRow.set("seq", finSeq);
		newFinEntryRow.set("fincard", oldent.getDynamicObject("fincard"));
		newFinEntryRow.set("bf_fin_info", oldent.getDynamicObject("bf_fin_info"));
		newFinEntryRow.set("af_fin_info", oldent.getDynamicObject("af_fin_info"));
	}

	/**
	 * Finds the period type of the org's main asset book through its depreciation system, then the
	 * bd_period of that type whose begin and end dates enclose bizDate. Example: a date on the
	 * 15th in a period running from the 1st to the 30th returns that period's id.
	 */
	private Long getMainBookPeriodByOrgAndDate(long orgid, Date bizDate) {
		QFilter orgf = new QFilter("org", "=", orgid);
		QFilter mainBookF = new QFilter("ismainbook", "=", "1");
		DynamicObject periodType = QueryServiceHelper.queryOne("fa_assetbook", "depresystem.periodtype pertype",
				new QFilter[] { orgf, mainBookF });
		DynamicObject period = null;
		// Without a main book for the org, no period is searched.
		if (periodType != null) {
			QFilter begindate = new QFilter("begindate", "<=", bizDate);
			QFilter enddate = new QFilter("enddate", ">=", bizDate);
			QFilter typef = new QFilter("periodtype", "=", periodType.getLong("pertype"));
			period = QueryServiceHelper.queryOne("bd_period", "id", new QFilter[] { begindate, enddate, typef });
		}
		// Returns 0 rather than null when no book or no period matches, so callers can unbox the
		// result safely.
		return period == null ? 0L : period.getLong("id");
	}

	/**
	 * Gathers the ids of all real-card records with the given master id, then loads the financial
	 * cards of those records that are valid in the period, and adds one finentry row per card.
	 * Every row gets the same before/after financial info.
	 */
	private void upgradeRealchangeFinEntry(Long realcardMasterid, DynamicObject newRealEntryRow, long periodid,
			DynamicObject bfFincard, DynamicObject aftFincard) {
		DynamicObjectCollection realcardids = QueryServiceHelper.query("fa_card_real", "id",
				new QFilter[] { new QFilter("masterid", "=", realcardMasterid) });
		Long[] idArray = collectionToArray(realcardids);
		// A financial card is valid when bizperiod is at most periodid and endperiod is greater.
		// Example: periodid 50 includes a card with bizperiod 40 and endperiod 60, but not one
		// with endperiod 50.
		QFilter bizperiod = new QFilter("bizperiod", "<=", periodid);
		QFilter endperiod = new QFilter("endperiod", ">", periodid);
		QFilter realf = new QFilter("realcard", "in", idArray);
		// Loads only id, depreuse and currency, the fields copied into the rows.
		DynamicObject[] fincards = BusinessDataServiceHelper.load("fa_card_fin", "id,depreuse,currency",
				new QFilter[] { bizperiod, endperiod, realf });
		DynamicObjectCollection newFinentry = newRealEntryRow.getDynamicObjectCollection("finentry");
		int finSeq = 1;
		for (DynamicObject fincard : fincards) {
			DynamicObject newEntryRow = newFinentry.addNew();
			newEntryRow.set("seq", finSeq++);
			newEntryRow.set("depreuse", fincard.getDynamicObject("depreuse"));
			newEntryRow.set("currency", fincard.getDynamicObject("currency"));
			newEntryRow.set("fincard", fincard);
			newEntryRow.set("bf_fin_info", bfFincard);
			newEntryRow.set("af_fin_info", aftFincard);
		}
	}

	/**
	 * Fills one fieldentry row. The real card is the after-change card when present, otherwise the
	 * original one. Only the first entry of bfFieldValue is written, so callers pass maps with one
	 * key; the after value is looked up by the same key and is null if absent.
	 */
	private void upgradeEntry(DynamicObject newEntryRow, DynamicObject oldent, 
			Map<String, String> bfFieldValue,final Map<String, String> aftFieldValue,
			boolean isFinChange, int seq) {
		DynamicObject aftreal = oldent.getDynamicObject("aftrealcard");
		if (aftreal == null) {
			aftreal = oldent.getDynamicObject("realcard");
		}
		newEntryRow.set("realcard1", aftreal);
		// For financial changes both the currency and the base currency are taken from the
		// financial card's currency; without a financial card both stay unset.
		if (isFinChange) {
		    DynamicObject depreuse = oldent.getDynamicObject("depreuse");
		    DynamicObject fincard = oldent.getDynamicObject("fincard");
			newEntryRow.set("depreuse1", depreuse);
			newEntryRow.set("fincard1", fincard);
			if (fincard != null) {
				newEntryRow.set("currency1", fincard.getDynamicObject("currency"));
				newEntryRow.set("basecurrency1", fincard.getDynamicObject("currency"));
			}
		}

		Iterator<Map.Entry<String, String>> iterator = bfFieldValue.entrySet().iterator();
		if (iterator.hasNext()) {
			Map.Entry<String, String> next = iterator.next();
			newEntryRow.set("field", next.getKey());
			newEntryRow.set("beforevalue", next.getValue());
			newEntryRow.set("aftervalue", aftFieldValue.get(next.getKey()));
		}
		// seq is set last, whether or not a field was written; the reason comes from the old
		// entry's reason field.
		newEntryRow.set("seq", seq);
		newEntryRow.set("reason", oldent.getString("reason"));

	}

	/**
	 * Department-bill variant of upgradeEntry that reads the suffixed field names of that entity
	 * type. It always sets fincard1, even to null, and never sets depreciation use or currency.
	 * Only the first map entry is written.
	 */
	private void putnewEntryForDept(DynamicObject newEntryRow, DynamicObject oldent, Map<String, String> bfFieldValue,
			Map<String, String> aftFieldValue, int seq) {
		DynamicObject aftreal = oldent.getDynamicObject("aftrealcard1");
		if (aftreal == null) {
			aftreal = oldent.getDynamicObject("realcard2");
		}
		newEntryRow.set("realcard1", aftreal);
		newEntryRow.set("fincard1", oldent.getDynamicObject("fincard2"));
		Iterator<Map.Entry<String, String>> iterator = bfFieldValue.entrySet().iterator();
		if (iterator.hasNext()) {
			Map.Entry<String, String> next = iterator.next();
			newEntryRow.set("field", next.getKey());
			newEntryRow.set("beforevalue", next.getValue());
			newEntryRow.set("aftervalue", aftFieldValue.get(next.getKey()));
		}
		newEntryRow.set("seq", seq);
		newEntryRow.set("reason", oldent.getString("reason1"));
	}

	/**
	 * Returns null for a null or empty collection, which every caller treats as nothing to
	 * process. Otherwise it copies the id column of each row, in order, into a Long array.
	 */
	public Long[] collectionToArray(DynamicObjectCollection idCollection) {
		if ((idCollection == null) || (idCollection.size() == 0)) {
			return null;
		}
		List<Long> idlist = new ArrayList<Long>();
		for (DynamicObject idDyn : idCollection) {
			idlist.add(idDyn.getLong("id"));
		}
		return idlist.toArray(new Long[0]);
	}
}
