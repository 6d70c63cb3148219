/*
 * Manages a student's learning tasks: it lists them with their subtasks, creates them across
 * repeated days, edits them, soft-deletes them and counts them. Listing loads a page of tasks from
 * LearningTaskDao and batch-loads their subtasks by task id. It then flattens each task into a
 * response that carries a combined content string and the student's assistant. Adding and editing
 * write tasks and subtasks inside one transaction, then notify the student by WeChat template
 * message through sendTemplateMsgToStudent, sendWechatMsg and getMsgParam. The greeting is
 * formatted with the student's name and the current user's name, and a failure inside
 * sendWechatMsg is logged rather than thrown.
 */
package com.ixtavan.wedo.sal.student.service.impl;

import com.ixtavan.tianxiao.sqlbuilder.dto.PageDto;
import com.ixtavan.wedo.common.constant.BizConf;
import com.ixtavan.wedo.common.enums.LearningSubtaskType;
import com.ixtavan.wedo.common.enums.MessageBizType;
import com.ixtavan.wedo.common.enums.UserRole;
import com.ixtavan.wedo.common.enums.schedule.RepeatUnit;
import com.ixtavan.wedo.common.errorcode.CommonErrorCode;
import com.ixtavan.wedo.common.exception.BusinessException;
import com.ixtavan.wedo.common.model.BaseLoginUser;
import com.ixtavan.wedo.common.util.BaseUtils;
import com.ixtavan.wedo.common.util.LoginUtil;
import com.ixtavan.wedo.dal.student.dao.LearningSubtaskDao;
import com.ixtavan.wedo.dal.student.dao.LearningTaskDao;
import com.ixtavan.wedo.dal.student.dao.StudentDao;
import com.ixtavan.wedo.dal.student.po.Student;
import com.ixtavan.wedo.dal.student.po.StudentLearningSubtask;
import com.ixtavan.wedo.dal.student.po.StudentLearningTask;
import com.ixtavan.wedo.dal.user.dao.UserDao;
import com.ixtavan.wedo.dal.user.po.User;
import com.ixtavan.wedo.dal.wechat.dao.WechatMobileDao;
import com.ixtavan.wedo.dal.wechat.po.WechatMobile;
import com.ixtavan.wedo.sal.student.dto.learning.LearningSubtaskAddDto;
import com.ixtavan.wedo.sal.student.dto.learning.LearningTaskAddReqDto;
import com.ixtavan.wedo.sal.student.dto.learning.LearningTaskListRespDto;
import com.ixtavan.wedo.sal.student.service.LearningTaskService;
import com.ixtavan.wedo.sal.wechat.dto.SendMsgRequest;
import com.ixtavan.wedo.sal.wechat.enums.WechatTemplateMsgType;
import com.ixtavan.wedo.sal.wechat.service.MsgSendService;
import com.beust.jcommander.internal.Maps;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.apache.commons.lang.time.DateUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class LearningTaskServiceImpl implements LearningTaskService {
    
    private static final Logger log = LoggerFactory.getLogger(LearningTaskServiceImpl.class);

    @Autowired
    private LearningSubtaskDao learningSubtaskDao;
    
    @Autowired
    private LearningTaskDao learningTaskDao;
    
    @Autowired
    private StudentDao studentDao;
    
    @Autowired
    private UserDao userDao;
    
    @Autowired
    private WechatMobileDao wechatMobileDao;
    
    @Autowired
    private MsgSendService msgSendService;
    
    /**
     * Returns one page of a student's tasks. When the DAO returns nothing, the result is an empty
     * list and neither the student nor the assistant is loaded.
     */
    @Override
    public List<LearningTaskListRespDto> getLearningTaskList(Long studentId, PageDto page) {
        Preconditions.checkArgument(studentId != null, "studentId is null");
        
        List<LearningTaskListRespDto> taskListRespDtos = Lists.newArrayList();
        
        List<StudentLearningTask> tasks = learningTaskDao.getLearningTaskList(studentId, page);
        
        if (CollectionUtils.isNotEmpty(tasks)) {
            Set<Long> taskIds = BaseUtils.getPropertiesList(tasks, "id");
            // Loads the subtasks for the whole page in one call, keyed by task id, so
            // populateContent only does a map lookup for each task.
            Map<Long, List<StudentLearningSubtask>> subtaskCache = learningSubtaskDao.getAndCacheByTaskIds(taskIds);
            
            Student student = studentDao.getById(studentId, new String[]{});
            // The assistant is looked up once, with only id and name, and copied onto every row.
            // An assistant id of zero or less leaves the assistant fields unset.
            User assistant = null;
            if (student.getAssistantId() > 0) {
                assistant = userDao.getById(student.getAssistantId(), new String[]{"id", "name"});
            }
            
            for (StudentLearningTask task : tasks) {
                LearningTaskListRespDto respDto = new LearningTaskListRespDto();
                respDto.setId(task.getId());
                // Dates and times are returned as epoch milliseconds.
                respDto.setTaskDate(task.getTaskDate().getTime());
                respDto.setStartTime(task.getStartTime().getTime());
                respDto.setEndTime(task.getEndTime().getTime());
                // Display range built from the start and end clock times; for example, 09:30 and
                // 11:00 give "09:30~11:00".
                respDto.setTimeRangeStr(String.format("%s~%s", BaseUtils.getFormatTime(task.getStartTime(), "HH:mm"),
                        BaseUtils.getFormatTime(task.getEndTime(), "HH:mm")));
                
                populateContent(subtaskCache, respDto, task);
                
                if (assistant != null) {
                    respDto.setAssistantId(assistant.getId());
                    respDto.setAssistantName(assistant.getName());
                }
                taskListRespDtos.add(respDto);
            }
        }
        return taskListRespDtos;
    }
    
    /**
     * Works like the paged overload, except that the DAO also limits tasks to the startTime to
     * endTime window; each row is built the same way.
     */
    @Override
    public List<LearningTaskListRespDto> getLearningTaskList(Long studentId, Date startTime, Date endTime,
            PageDto page) {
        Preconditions.checkArgument(studentId != null, "studentId is null");
        List<LearningTaskListRespDto> taskListRespDtos = Lists.newArrayList();
        
        List<StudentLearningTask> tasks = learningTaskDao.getLearningTaskList(studentId, startTime, endTime, page);
        
        if (CollectionUtils.isNotEmpty(tasks)) {
            Set<Long> taskIds = BaseUtils.getPropertiesList(tasks, "id");
            Map<Long, List<StudentLearningSubtask>> subtaskCache = learningSubtaskDao.getAndCacheByTaskIds(taskIds);
            
            Student student = studentDao.getById(studentId, new String[] {});
            User assistant = null;
            if (student.getAssistantId() > 0) {
                assistant = userDao.getById(student.getAssistantId(), new String[] { "id", "name" });
            }
            
            for (StudentLearningTask task : tasks) {
                LearningTaskListRespDto respDto = new LearningTaskListRespDto();
                respDto.setId(task.getId());
                respDto.setTaskDate(task.getTaskDate().getTime());
                respDto.setStartTime(task.getStartTime().getTime());
                respDto.setEndTime(task.getEndTime().getTime());
                respDto.setTimeRangeStr(String.format("%s~%s", BaseUtils.getFormatTime(task.getStartTime(), "HH:mm"),
                        BaseUtils.getFormatTime(task.getEndTime(), "HH:mm")));
                
                populateContent(subtaskCache, respDto, task);
                
                if (assistant != null) {
                    respDto.setAssistantId(assistant.getId());
                    respDto.setAssistantName(assistant.getName());
                }
                taskListRespDtos.add(respDto);
            }
        }
        return taskListRespDtos;
        
    }
    
    /**
     * Soft delete: sets isDel on the row and saves it instead of removing it. Returns false when
     * no task has that id.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public boolean deleteLearningTask(Long taskId) {
        Preconditions.checkArgument(taskId != null, "taskId is null");
        StudentLearningTask task = learningTaskDao.getById(taskId, new String[]{});
        if (task != null) {
            task.setIsDel(BizConf.TRUE);
            learningTaskDao.saveOrUpdate(task, new String[]{});
            return true;
        }
        return false;
    }
    
    /**
     * Creates one task for each day chosen by the repeat settings, and each task gets its own
     * copies of the request's subtasks.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public void addLearningTask(LearningTaskAddReqDto addReqDto) {
        BaseLoginUser loginUser = LoginUtil.getCurrentUser();
        RepeatUnit repeatUnit = addReqDto.getRepeatUnit(); 
        // The repeat unit turns the first task date, together with the count, range, week days and
        // calendar days, into the list of days to create.
        List<Calendar> calens = repeatUnit.getAvaliableDays(new Date(addReqDto.getTaskDate()), 
                addReqDto.getRepeatCount(), addReqDto.getRepeatRange(), addReqDto.getWeekDays(), addReqDto.getCalendarDays());
            
        for (Calendar calendar : calens) {
            StudentLearningTask learningTask = new StudentLearningTask();
            learningTask.setStudentId(addReqDto.getStudentId());
            // The task date is that day at midnight; populateTimeRange then places the request's
            // clock times on the same day.
            learningTask.setTaskDate(DateUtils.truncate(calendar, Calendar.DATE).getTime());
            learningTask.setUserId(loginUser.getUserId());
            learningTask.setIsDel(BizConf.FALSE);
            
            Date now = new Date();
            learningTask.setCreateTime(now);
            learningTask.setUpdateTime(now);
            populateTimeRange(learningTask, addReqDto, calendar);
            
            // Saved before its subtasks because each subtask takes this task's id as its
            // learningTaskId.
            learningTaskDao.save(learningTask, new String[]{});
            
            String comment = "";
            String first = "";
            // Without subtasks the task is still stored, but no notification is sent.
            if (CollectionUtils.isNotEmpty(addReqDto.getSubtasks())) {
                for (LearningSubtaskAddDto subtaskAddDto : addReqDto.getSubtasks()) {
                    StudentLearningSubtask subtask = new StudentLearningSubtask();
                    subtask.setType(subtaskAddDto.getType());
                    subtask.setContent(subtaskAddDto.getContent());
                    subtask.setLearningTaskId(learningTask.getId());
                    subtask.setCreateTime(now);
                    subtask.setUpdateTime(now);
                    learningSubtaskDao.save(subtask, new String[]{});
                }
                
                // 安排了任务，则发送微信通知
                // 拼接提示内容
                if (addReqDto.getSubtasks().size() == NumberUtils.INTEGER_ONE) {
                    // With one subtask, the greeting is generic and the subtask's content becomes
                    // the message body. With more, for example three, the greeting reads
                    // "安排了3个新的学习任务" and the body is only the reminder. Both greetings keep two %s
                    // slots that sendWechatMsg fills with the student's name and the teacher's
                    // name.
                    first = "%s同学,%s老师安排了新的学习任务，请登录【学员中心】-【学习任务】查看详情";
                    comment = addReqDto.getSubtasks().get(0).getContent() + ", 请按时完成哦^_^!";
                } else {
                    first = "%s同学,%s老师安排了" + addReqDto.getSubtasks().size() + "个新的学习任务，请登录【学员中心】-【学习任务】查看详情";
                    comment = "请按时完成哦^_^!";
                } 
                
                BaseLoginUser user = LoginUtil.getCurrentUser();
                // Sent inside the day loop, so a request that covers five days notifies the
                // student five times.
                sendTemplateMsgToStudent(addReqDto.getStudentId(), user.getUserName(), comment, first, MessageBizType.ADD_LEARNING_TASK);
            }
        }
        
    }
    
    /**
     * Sends the message to every WeChat binding the student has in the student role. A binding
     * whose userId matches no loaded student is skipped, and a student with several bindings gets
     * one message on each.
     */
    void sendTemplateMsgToStudent(long studentId, String userName, String content,
            String first, MessageBizType bizType) {
        List<WechatMobile> wechatStudents = wechatMobileDao.getWechatMobiles(null, studentId, UserRole.STUDENT.getRole());
        
        if (CollectionUtils.isNotEmpty(wechatStudents)) {
            Set<Long> studentIds = BaseUtils.getPropertiesList(wechatStudents, "userId");
            // Names are loaded in one batch query and mapped by id for use in the loop below.
            List<Student> students = studentDao.getByIds(studentIds, new String[] { "id", "name" });
            Map<Long, Student> cache = BaseUtils.listToMap(students, "id");
            for (WechatMobile wechatStudent : wechatStudents) {
                Student student = cache.get(wechatStudent.getUserId());
                if (student != null) {
                    sendWechatMsg(wechatStudent.getWeixinOpenId(), student.getName(), userName, content, first, UserRole.STUDENT.getRole(), bizType, 
                            WechatTemplateMsgType.STUDENT_NOTIFY);
                }
            }
        }
    }
    
    /**
     * Builds the task summary as "type: content" pairs joined by "; " and sets typeStr on each
     * subtask. An unknown type gives an empty name and blank content gives empty text, so types
     * named X and Y with contents "read" and blank give "X: read; Y: ". A task with no subtasks
     * gets an empty list and empty content.
     */
    private void populateContent(Map<Long, List<StudentLearningSubtask>> subtaskCache,
            LearningTaskListRespDto respDto,
            StudentLearningTask task) {
        List<StudentLearningSubtask> subtasks = subtaskCache.get(task.getId());
        StringBuffer contentBuffer = new StringBuffer();
        if (subtasks != null) {
            for (StudentLearningSubtask subtask : subtasks) {
                LearningSubtaskType subtaskType = LearningSubtaskType.get(subtask.getType());
                // 拼接内容
                if (contentBuffer.length() > 0) {
                    contentBuffer.append("; ");
                }
                contentBuffer.append(null != subtaskType ? subtaskType.getName() : "");
                contentBuffer.append(": ");
                contentBuffer.append(StringUtils.isNotBlank(subtask.getContent()) ? subtask.getContent() : "");
                LearningSubtaskType subType = LearningSubtaskType.get(subtask.getType());
                subtask.setTypeStr(null != subType ? subType.getName() : "");
            }
            // The cached subtask objects themselves, now carrying typeStr, are handed to the
            // response.
            respDto.setSubtasks(subtasks);
        } else {
            respDto.setSubtasks(Lists.<StudentLearningSubtask>newArrayList());
        }
        respDto.setContent(contentBuffer.toString());
    }
    
    /**
     * 发送微信消息
     */
    void sendWechatMsg(String openId, String studentName, String userName, String content,
            String first, int userRole, MessageBizType bizType, WechatTemplateMsgType templateType) {
        // A blank openId skips sending entirely. Only the student role builds and sends a message;
        // any other role sends nothing.
        if (StringUtils.isNotBlank(openId)) {
            // The whole build-and-send sits in a try that catches Throwable, so a failed message
            // is only logged and never reaches the caller or its transaction.
            try {
                if (userRole == UserRole.STUDENT.getRole()) {
                    // first must contain two %s slots, filled with the student's name first and
                    // the teacher's name second.
                    first = String.format(first, studentName, userName);
                    String keyword1 = bizType.getTitle();
                    // Keyword two is "WEDO-" followed by the business type padded to three digits;
                    // for example, type 7 gives WEDO-007.
                    String keyword2 = "WEDO-" + String.format("%03d", bizType.getType());
                    String keyword3 = content;
                    // 组装模板消息参数
                    SendMsgRequest request = getMsgParam(openId, templateType, first, keyword1, keyword2, keyword3, "", "");
                    if (log.isDebugEnabled()) {
                        log.debug("Send wechat message:{}",request);
                    }
                    // 发送
                    msgSendService.sendMsg(request);
                }
            } catch (Throwable e) {
                // 只打印日志
                log.warn("Send wechat message to user failed, openId:{}, studentName:{}, userName:{}, content:{}",
                        openId, studentName, userName, content, e);
            }
        }
    }
    
    /**
     * Packs the template fields under the fixed keys first, keyword1 to keyword3, remark and url.
     * The only caller passes an empty url and remark.
     */
    private SendMsgRequest getMsgParam(String weixinOpenId, WechatTemplateMsgType msgType, String first,
            String keyword1, String keyword2, String keyword3, String url, String remark) {
        SendMsgRequest request = new SendMsgRequest();
        Map<String, Object> params = Maps.newHashMap();
        params.put("first", first);
        params.put("keyword1", keyword1);
        params.put("keyword2", keyword2);
        params.put("keyword3", keyword3);
        params.put("remark", remark);
        params.put("url", url);
        request.setWeixinOpenId(weixinOpenId);
        request.setTemplateType(msgType);
        request.setParams(params);
        return request;
    }
    
    /**
     * Copies only the hour and minute of the request's start and end onto the given day; seconds
     * and milliseconds stay zero from the truncation. For example, a start of 09:30 and an end of
     * 11:00 give 09:30 and 11:00 on every generated day. The clock times are read in the default
     * time zone.
     */
    private static void populateTimeRange(StudentLearningTask task, LearningTaskAddReqDto addReqDto, Calendar calendar) {
        Calendar originStartTime = Calendar.getInstance();
        originStartTime.setTime(new Date(addReqDto.getStartTime()));
        Calendar originEndTime = Calendar.getInstance();
        originEndTime.setTime(new Date(addReqDto.getEndTime()));
        
        Calendar taskDateCal = DateUtils.truncate(calendar, Calendar.DATE);
        // Cloned so that start and end are each set independently on the same midnight base.
        Calendar startTime = (Calendar) taskDateCal.clone();
        startTime.set(Calendar.HOUR_OF_DAY, originStartTime.get(Calendar.HOUR_OF_DAY));
        startTime.set(Calendar.MINUTE, originStartTime.get(Calendar.MINUTE));
        
        Calendar endTime = (Calendar) taskDateCal.clone();
        endTime.set(Calendar.HOUR_OF_DAY, originEndTime.get(Calendar.HOUR_OF_DAY));
        endTime.set(Calendar.MINUTE, originEndTime.get(Calendar.MINUTE));
        task.setStartTime(startTime.getTime());
        task.setEndTime(endTime.getTime());
    }

    /**
     * Updates a task's date and times, then updates or adds the subtasks sent with it; subtasks
     * left out of the request stay unchanged. A null or zero id throws, and an id that matches no
     * task does nothing.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public void editLearningTask(LearningTaskListRespDto editReqDto) {
        if (editReqDto.getId() == null || editReqDto.getId().longValue() == NumberUtils.LONG_ZERO.longValue()) {
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "逻辑错误");
        }
        StudentLearningTask task = learningTaskDao.getById(editReqDto.getId(), new String[]{});
        String first = "";
        String comment = "";
        if (task != null) {
            // Times are stored as sent, whereas addLearningTask rebuilds them from the task date.
            task.setEndTime(new Date(editReqDto.getEndTime()));
            task.setStartTime(new Date(editReqDto.getStartTime()));
            task.setTaskDate(new Date(editReqDto.getTaskDate()));
            task.setUpdateTime(new Date());
            learningTaskDao.update(task, new String[]{});
            List<StudentLearningSubtask> subTasks = editReqDto.getSubtasks();
            if (CollectionUtils.isNotEmpty(subTasks)) {
                Date now = new Date();
                // Ids of the subtasks that already belong to this task; a request that names a
                // subtask outside this set is rejected.
                Set<Long> ownSubtaskIds = BaseUtils.getPropertiesList(learningSubtaskDao
                        .getAndCacheByTaskIds(Collections.singleton(task.getId())).get(task.getId()), "id");
                StringBuffer contentBuffer = new StringBuffer();
                for (StudentLearningSubtask subTask : subTasks) {
                    LearningSubtaskType subtaskType = LearningSubtaskType.get(subTask.getType());
                    // 拼接内容
                    if (contentBuffer.length() > 0) {
                        contentBuffer.append("; ");
                    }
                    contentBuffer.append(null != subtaskType ? subtaskType.getName() : "");
                    contentBuffer.append(": ");
                    contentBuffer.append(StringUtils.isNotBlank(subTask.getContent()) ? subTask.getContent() : "");
                    // A positive id updates an existing subtask, and anything else inserts a new
                    // one under this task. The thrown error rolls back the task update and any
                    // subtask writes already made.
                    if (subTask.getId() != null && subTask.getId() > 0) {
                        if (!ownSubtaskIds.contains(subTask.getId())) {
                            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "逻辑错误");
                        }
                        subTask.setUpdateTime(now);
                        learningSubtaskDao.update(subTask, new String[]{});
                    } else {
                        subTask.setCreateTime(now);
                        subTask.setLearningTaskId(task.getId());
                        subTask.setUpdateTime(now);
                        learningSubtaskDao.save(subTask, new String[]{});
                    }
                }
                // The body lists every subtask sent, in the same "type: content" form as
                // populateContent. The greeting names the day from the updated start time,
                // formatted as yyyy-MM-dd.
                comment = contentBuffer.toString() + ", 请关注任务变化哦^_^!";
                first = "%s同学,%s老师修改了" + BaseUtils.getFormatTime(task.getStartTime(), "yyyy-MM-dd") + "日的学习任务，请登录【学员中心】-【学习任务】查看变动情况";
                
                
                BaseLoginUser user=LoginUtil.getCurrentUser();
                sendTemplateMsgToStudent(task.getStudentId(), user.getUserName(), comment, first, MessageBizType.EDIT_LEARNING_TASK);
            }
        }
    }
    
    /**
     * The count comes straight from the DAO, without the studentId check that the list methods
     * make.
     */
    @Override
    public int getLearningTaskCount(Long studentId) {
        return learningTaskDao.getLearningTaskCount(studentId);
    }
}
