/*
 * Declares the clue workflow. It covers creating, editing and reading clues, querying the Tmk and
 * CC clue libraries, and marking clues invalid or valid again. It also moves clues between Tmk
 * staff, advisers and the public pool, handles claiming and bulk import, and reads auto-allocation
 * settings. Batch operations take several ids packed into one String, while single-clue operations
 * take a long id.
 */
package com.ixtavan.wedo.biz.student.service;

import com.ixtavan.tianxiao.sqlbuilder.dto.PageDto;
import com.ixtavan.wedo.biz.student.dto.ClueImportReqDto;
import com.ixtavan.wedo.biz.student.dto.ClueTitleReqDto;
import com.ixtavan.wedo.common.model.BaseLoginUser;
import com.ixtavan.wedo.dal.system.po.AutoAllocClue;
import com.ixtavan.wedo.sal.student.dto.ClueAddReqDto;
import com.ixtavan.wedo.sal.student.dto.ClueListReqDto;
import com.ixtavan.wedo.sal.student.dto.ClueListResponseDto;
import com.ixtavan.wedo.sal.student.dto.StudentBaseDto;
import com.ixtavan.wedo.sal.student.dto.StudentListResponseDto;

import java.util.List;

/**
 * The two library queries take an isPage flag together with a PageDto. getClueListByIds takes only
 * the flag, since its rows are picked by the id string.
 */
public interface ClueService {

	/**
	 * 创建线索
	 * */
	long addClueInfo(BaseLoginUser user, ClueAddReqDto clueAddReqDto);

	/**
	 * 编辑线索
	 * */
	long editClueInfo(StudentBaseDto dto, int operaType, int oprateDetailType);

	/**
	 * 线索详情
	 * */
	ClueListResponseDto detailClueInfo(long clueId);

	/**
	 * 线索基本信息
	 * */
	ClueTitleReqDto titleClueInfo(long clueId);

	/**
	 * 销售线索库查询条件查询
	 * */
	List<StudentListResponseDto> getClueTmkList(ClueListReqDto clueListReqDto, boolean isPage, PageDto pageDto);

	/**
	 * 客服线索库查询条件查询
	 * */
	List<StudentListResponseDto> getClueCCList(ClueListReqDto clueListReqDto, boolean isPage, PageDto pageDto);

	/**
	 * 根据clueId串查询
	 * */
	List<StudentListResponseDto> getClueListByIds(String clueIds, boolean isPage);

	/**
	 * 线索置为无效(置成无效状态或者移除到无效线索库)
	 * */
	void setInvalidTmkClue(String clueIds, String reason);

	/**
	 * The CC-library counterpart of setInvalidTmkClue, taking the same id string and reason.
	 */
	void setInvalidCCClue(String clueIds, String reason);

	/**
	 * 线索置为有效(从无效支线索库中再变为有效并且变为跟进线索库)
	 * */
	void setValidTmkClue(String clueIds);

	/**
	 * The CC-library counterpart of setValidTmkClue.
	 */
	void setValidCCClue(String clueIds);

	/**
	 * 销售分配线索成交
	 * */
	void allocationTmkClue(String tmkClueIds, long adviserId);

	/**
	 * 客服分配给成交
	 * */
	void allocationCCClueToAdviser(String ccClueIds, long adviserId);

	/**
	 * 客服分配给销售
	 * */
	void allocationCCClueToTmk(String ccClueIds, long tmkId);

	/**
	 * 分配到公海池
	 * */
	void allocationCCClueToMarket(String ccClueIds, long operatorId);

	/**
	 * Like allocationCCClueToMarket, but the id string names ocean clues instead of CC clues.
	 */
	void allocationOceanClueToMarket(String oceanClueIds, long operatorId);

	/**
	 * 领取线索
	 * */
	void claimClue(String oceanClueId);

	/**
	 * 投放公海线索
	 * */
	void allocationOceanClue(String oceanClueIds,  long operatorId, int type);

	/**
	 * 设置预约回访时间且线索转移到跟进线索库
	 * */
	long setCluePetitionTime(long clueId, long petitionTime);

	/**
	 * 转入成交
	 * */
	long transferToAdviser(long clueId, int type);

	/**
	 * 退回销售
	 * */
	void returnToTmk(String clueId);

	/**
	 * 批量上传线索文件信息
	 * */
	void importClueInfos(ClueImportReqDto dto, Long tmkId, Long schoolId);

	//自动分配线索
	AutoAllocClue getAutoAllocClue(int type, Integer schoolId, Long count);

	/**
	 * Takes a boxed Long and Integer, so the signature itself accepts null for either argument.
	 */
	void modifyConsultStatus(Long clueId, Integer status);

	/**
	 * Has the same shape as modifyConsultStatus; the new study-phase value arrives in the
	 * parameter named status.
	 */
	void modifyStudyPhase(Long clueId, Integer status);

}
