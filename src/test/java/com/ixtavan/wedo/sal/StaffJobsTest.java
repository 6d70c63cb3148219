/*
 * Runs staff, login, permission and operation-log jobs of the sal package against the real
 * context, using JobsTestBase helpers to build rows and log in. Before each test a fresh fixture
 * is made: one school, a master and a teacher role, a level-one permission with two second-level
 * children of which the master role gets the parent and only one child, an admin with the master
 * role, and a teacher supervised by the admin. Every name carries the test's tag, and searches
 * match on those names, so they find only this test's rows. The logged-in admin is the operator
 * passed to every service call that needs one.
 */
package com.ixtavan.wedo.sal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.ixtavan.component.permission.enums.Module;
import com.ixtavan.component.permission.enums.PermissionLevel;
import com.ixtavan.component.permission.po.Permission;
import com.ixtavan.component.permission.po.Role;
import com.ixtavan.tianxiao.sqlbuilder.dto.PageDto;
import com.ixtavan.wedo.JobsTestBase;
import com.ixtavan.wedo.common.cache.CacheClient;
import com.ixtavan.wedo.common.enums.OpRecordType;
import com.ixtavan.wedo.common.enums.PhaseType;
import com.ixtavan.wedo.common.enums.RoleType;
import com.ixtavan.wedo.common.enums.UserStatus;
import com.ixtavan.wedo.common.exception.BusinessException;
import com.ixtavan.wedo.common.model.IdAndNameDto;
import com.ixtavan.wedo.common.model.SubjectAndSubTypeDto;
import com.ixtavan.wedo.dal.oprecord.dto.SearchOpRecordReq;
import com.ixtavan.wedo.dal.system.po.School;
import com.ixtavan.wedo.dal.user.po.User;
import com.ixtavan.wedo.sal.common.service.UserCommonService;
import com.ixtavan.wedo.sal.dto.EditTeacherDto;
import com.ixtavan.wedo.sal.dto.StaffDetailDto;
import com.ixtavan.wedo.sal.dto.TeacherListResp;
import com.ixtavan.wedo.sal.dto.UserAddReq;
import com.ixtavan.wedo.sal.dto.UserListResp;
import com.ixtavan.wedo.sal.login.dto.LoginRequestDto;
import com.ixtavan.wedo.sal.login.dto.LoginUserPermission;
import com.ixtavan.wedo.sal.oprecord.dto.SearchOpRecordResp;
import com.ixtavan.wedo.sal.oprecord.service.OpRecordService;
import com.ixtavan.wedo.sal.service.TeacherService;
import com.ixtavan.wedo.sal.service.UserService;

import java.util.List;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

import standin.StandInServer;

/**
 * Staff, login, permissions and the operation log through the start's context, as a caller:
 * it logs in as a head of school, sets that user as the current one, then calls the job.
 */
class StaffJobsTest extends JobsTestBase {

    /**
     * Services under test; loginService, userDao and userRoleDao come from JobsTestBase.
     */
    @Autowired private UserService userService;
    @Autowired private TeacherService teacherService;
    @Autowired private UserCommonService userCommonService;
    @Autowired private OpRecordService opRecordService;
    /**
     * Injected by name so the login counter keys written by loginValidate can be read and removed
     * directly.
     */
    @Resource private CacheClient defaultCache;

    /**
     * Appended to every name created below so searches by name match only this test's rows.
     */
    private String tag;
    private School school;
    private Role masterRole;
    private Role teacherRole;
    /**
     * The level-one permission; menu is its second-level child.
     */
    private Permission module;
    private Permission menu;
    private User admin;
    private User teacher;
    private LoginUserPermission login;

    @BeforeEach
    void logInAsHeadOfSchool() throws Exception {
        tag = tag();
        school = school("校区" + tag);
        masterRole = role("校长" + tag, RoleType.MASTER);
        teacherRole = role("老师" + tag, RoleType.TEACHER);
        module = permission("report" + tag, 0L, PermissionLevel.ONE.getLevel());
        menu = permission("report_list" + tag, module.getId(), PermissionLevel.SECOND.getLevel());
        // Made but never granted, so login must see two permission names, not three.
        permission("report_export" + tag, module.getId(), PermissionLevel.SECOND.getLevel());
        grant(masterRole, module);
        grant(masterRole, menu);
        // The admin has supervisor -1L and the teacher is supervised by the admin; the hierarchy
        // test builds on this chain.
        admin = user("管理员" + tag, -1L, masterRole, school);
        teacher = user("王老师" + tag, admin.getId(), teacherRole, school);
        // Logs in as the admin; its user id and name are the operator for later saves.
        login = login(admin);
    }

    @Test
    void loginLoadsTheRolesMenusAndPermissions() {
        assertEquals(admin.getId(), login.getUserId());
        // Exactly the two granted names; the ungranted export permission is absent.
        assertEquals(Sets.newHashSet(module.getName(), menu.getName()), login.getPermissions());
        List<Module> modules = loginService.getModules(admin.getId());
        // One module built from the level-one permission, holding only the one granted menu.
        assertEquals(1, modules.size());
        assertEquals(module.getDisplay(), modules.get(0).getText());
        assertEquals(1, modules.get(0).getMenus().size());
        assertEquals(menu.getUrl(), modules.get(0).getMenus().get(0).getUrl());
        assertEquals(2, loginService.getOwnPermissions(admin.getId()).size());
        assertEquals(login.getPermissions(), loginService.getUserPermissonNames(admin.getId()));
    }

    @Test
    void threeWrongPasswordsTripTheLimitKeptInRedis() throws Exception {
        // The cache key under which failed attempts for this mobile are counted as a
        // LoginRequestDto.
        String key = "wedo_login_check_" + admin.getMobile();
        // Removed first so attempts left from another run do not add to the count.
        defaultCache.delete(key);
        for (int i = 0; i < 3; i++) {
            // Each wrong password throws and raises errCount, giving 3 after the loop.
            assertThrows(BusinessException.class, () -> loginService.loginValidate(admin.getMobile(), "wrong1", null));
        }
        assertEquals(3, ((LoginRequestDto) defaultCache.get(key)).getErrCount());
        // Past the limit even the right password is refused without the verification code.
        assertThrows(BusinessException.class, () -> loginService.loginValidate(admin.getMobile(), "secret1", null));
        // A second mobile built from the tag is refused as well; both counter keys are removed
        // afterwards so later runs start at zero.
        assertThrows(BusinessException.class, () -> loginService.loginValidate("10" + tag, "secret1", null));
        defaultCache.delete(key);
        defaultCache.delete("wedo_login_check_10" + tag);
    }

    @Test
    void staffAccountIsOpenedSearchedEditedDisabledAndDeleted() {
        UserAddReq req = new UserAddReq();
        req.setName("员工" + tag);
        req.setMobile(mobile());
        req.setSchoolIds(Lists.newArrayList(school.getId()));
        req.setSupervisor(admin.getId());
        req.setSupervisorName(admin.getName());
        req.setRoleIds(Lists.newArrayList(teacherRole.getId()));
        // validate is run on the request before saving, as a caller would.
        req.validate();
        Long id = userService.saveOrUpdate(req, login.getUserId(), login.getUserName());
        // The new account triggers an SMS to its mobile whose content contains that mobile.
        assertTrue(StandInServer.sentSms(req.getMobile()).get(0).get("content").toString().contains(req.getMobile()));

        // Search by name, school and role yields one row carrying the role name and school names.
        List<UserListResp> found = userService.searchUserByParams(req.getName(), Lists.newArrayList(school.getId()),
                Lists.newArrayList(teacherRole.getId()), new PageDto());
        assertEquals(1, found.size());
        assertEquals(teacherRole.getName(), found.get(0).getRole());
        assertEquals(school.getName(), found.get(0).getSchoolNames());
        StaffDetailDto detail = userService.getUserDetail(id);
        assertEquals(teacherRole.getId(), detail.getRoles().iterator().next().getId());

        // A change of roles is written to the operation log.
        req.setId(id);
        req.setName("员工改" + tag);
        req.setRoleIds(Lists.newArrayList(masterRole.getId()));
        userService.saveOrUpdate(req, login.getUserId(), login.getUserName());
        assertEquals(masterRole.getName(), userService.getUserDetail(id).getRoles().iterator().next().getName());
        SearchOpRecordReq search = new SearchOpRecordReq();
        search.setUserName(admin.getName());
        search.setOpType(OpRecordType.AUTH_CHANGED.getType());
        // The first AUTH_CHANGED row for this operator names the staff member by the original
        // name.
        assertTrue(opRecordService.search(search, null).get(0).getContent().contains("员工" + tag));
        // Taking a role away is written too.
        req.setRoleIds(Lists.newArrayList(masterRole.getId(), teacherRole.getId()));
        userService.saveOrUpdate(req, login.getUserId(), login.getUserName());
        req.setRoleIds(Lists.newArrayList(masterRole.getId()));
        userService.saveOrUpdate(req, login.getUserId(), login.getUserName());
        // Three role changes give three rows: teacher to master, master plus teacher added,
        // teacher removed again.
        assertEquals(3, opRecordService.search(search, null).size());
        assertEquals(req.getMobile(), userService.fuzzyQuery(req.getName()).iterator().next().getMobile());

        // The same mobile cannot open a second account.
        UserAddReq twin = new UserAddReq();
        twin.setName("重复" + tag);
        twin.setMobile(req.getMobile());
        twin.setRoleIds(Lists.newArrayList(teacherRole.getId()));
        // The twin carries no school or supervisor and skips validate; the test only checks that
        // the save throws.
        assertThrows(BusinessException.class, () -> userService.saveOrUpdate(twin, login.getUserId(), login.getUserName()));

        userService.disableUser(id, UserStatus.DISABLED.getStatus());
        assertEquals(UserStatus.DISABLED.getStatus(), userDao.getById(id).getStatus());
        // Disabling an account already disabled throws.
        assertThrows(BusinessException.class, () -> userService.disableUser(id, UserStatus.DISABLED.getStatus()));
        userService.delUser(id);
        assertEquals(UserStatus.DELETED.getStatus(), userDao.getById(id).getStatus());
        // Deleting keeps the row with status DELETED and removes all its roles.
        assertTrue(userRoleDao.queryUserRoles(id).isEmpty());
    }

    @Test
    void passwordIsChangedByMobileOrByTheCurrentUser() throws Exception {
        // Mismatched new passwords throw; matching ones change the password, which the next login
        // proves.
        assertThrows(BusinessException.class, () -> userService.modifyPassword(admin.getMobile(), "newpass1", "newpass2"));
        userService.modifyPassword(admin.getMobile(), "newpass1", "newpass1");
        assertEquals(admin.getId(), loginService.loginValidate(admin.getMobile(), "newpass1", null).getUserId());

        // modifyPwd works on the current user and checks the old password: secret1 is no longer
        // it, so this throws.
        assertThrows(BusinessException.class, () -> userService.modifyPwd("secret1", "newpass2"));
        userService.modifyPwd("newpass1", "newpass2");
        assertEquals(admin.getId(), loginService.loginValidate(admin.getMobile(), "newpass2", null).getUserId());
    }

    @Test
    void staffAndTeachersBindWechatAndSetTheirHeadImage() {
        String openId = "o" + tag;
        // Binds the admin's mobile to the open id, which getUserByOpenId then resolves.
        userService.getAndUpdateTeacher(admin.getMobile(), openId);
        assertEquals(admin.getId().longValue(), userService.getUserByOpenId(openId).getId());
        userService.modifyHeadImg(admin.getId(), "http://img/" + tag + ".png");
        assertEquals("http://img/" + tag + ".png", userService.getWechatUserInfo(admin.getId()).getHeadImage());
        // The wechat info also carries the names of the user's schools.
        assertEquals(school.getName(), userService.getWechatUserInfo(admin.getId()).getSchoolNames());
        // The teacher portal does not take staff without the teacher role.
        assertNull(teacherService.getTeacherByOpenId(openId));
        // The admin has no teacher role, so teacherService refuses the unbind while userService
        // performs it.
        assertThrows(BusinessException.class, () -> teacherService.unbindWechat(admin.getId()));
        userService.unbindWechat(admin.getId());
        assertNull(userService.getUserByOpenId(openId));

        // A different open id, so the admin's earlier binding cannot be found by mistake.
        teacherService.getAndUpdateTeacher(teacher.getMobile(), "t" + openId);
        assertEquals(teacher.getId().longValue(), teacherService.getTeacherByOpenId("t" + openId).getId());
        teacherService.modifyHeadImg(teacher.getId(), "http://img/t.png");
        // The teacher's head image is stored in the user row's pic field.
        assertEquals("http://img/t.png", userDao.getById(teacher.getId()).getPic());
        teacherService.unbindWechat(teacher.getId());
        assertNull(teacherService.getTeacherByOpenId("t" + openId));
    }

    @Test
    void teachersAreEditedSearchedDisabledAndDeleted() throws Exception {
        SubjectAndSubTypeDto subject = new SubjectAndSubTypeDto();
        // Subject id 1 with a single sub-type id 2, listed later as subject and sub-type joined by
        // a hyphen.
        subject.setId(1L);
        subject.setName("数学");
        subject.setSubTypes(Lists.newArrayList(new IdAndNameDto(2L, "代数")));
        EditTeacherDto edit = new EditTeacherDto();
        edit.setId(teacher.getId());
        edit.setPhaseType(PhaseType.BASE.getType());
        edit.setSubjects(Lists.newArrayList(subject));
        teacherService.editTeacher(edit);
        assertEquals("数学", teacherService.getDetail(teacher.getId()).getSubjects().get(0).getName());

        List<TeacherListResp> found = teacherService.searchTeacherByParams(school.getId(), null, teacher.getName(), new PageDto());
        assertEquals(1, found.size());
        assertEquals("数学-代数", found.get(0).getContent());
        assertEquals(PhaseType.BASE.getLabel(), found.get(0).getPhaseTypeStr());
        assertEquals(teacher.getMobile(), teacherService.fuzzyQuery(teacher.getName(), new PageDto()).iterator().next().getMobile());
        // A subject without sub-types adds nothing to the list.
        SubjectAndSubTypeDto bare = new SubjectAndSubTypeDto();
        // Has no id and no sub-types.
        bare.setName("英语");
        edit.setSubjects(Lists.newArrayList(subject, bare));
        teacherService.editTeacher(edit);
        assertEquals("数学-代数", teacherService.searchTeacherByParams(school.getId(), null, teacher.getName(), new PageDto()).get(0).getContent());

        edit.setId(admin.getId());
        // The same edit aimed at the admin, who holds only the master role, throws.
        assertThrows(BusinessException.class, () -> teacherService.editTeacher(edit));

        teacherService.disableTeacher(teacher.getId(), UserStatus.DISABLED.getStatus());
        // A disabled teacher drops out when filtering by NORMAL status.
        assertTrue(teacherService.searchTeacherByParams(school.getId(), UserStatus.NORMAL.getStatus(), teacher.getName(), new PageDto()).isEmpty());
        teacherService.deleteTeacher(teacher.getId());
        assertEquals(UserStatus.DELETED.getStatus(), userDao.getById(teacher.getId()).getStatus());
        // Deleting an already deleted teacher throws.
        assertThrows(BusinessException.class, () -> teacherService.deleteTeacher(teacher.getId()));
    }

    @Test
    void hierarchyAndRoleLookupsFollowTheSupervisorsAndRoleTypes() {
        // The assistant reports to the teacher, so the admin's subordinates span two levels: the
        // teacher, then the assistant.
        User assistant = user("助教" + tag, teacher.getId(), teacherRole, school);
        assertEquals(Lists.newArrayList(teacher.getId(), assistant.getId()),
                userCommonService.getSubordinateList(admin.getId()).stream().map(User::getId).collect(Collectors.toList()));
        assertEquals(2, userCommonService.getSubordinateInfo(admin.getId()).size());
        assertTrue(userCommonService.checkIfSubordinate(admin.getId(), assistant.getId()));
        assertFalse(userCommonService.checkIfSubordinate(assistant.getId(), admin.getId()));
        // A null user id throws instead of returning an empty list.
        assertThrows(BusinessException.class, () -> userCommonService.getSubordinateList(null));

        String teacherType = RoleType.TEACHER.getName();
        assertTrue(userCommonService.isRoleTypeUser(teacher.getId(), teacherType));
        assertFalse(userCommonService.isRoleTypeUser(admin.getId(), teacherType));
        assertTrue(userCommonService.getUsersByRoleType(teacherType).stream().anyMatch(u -> u.getId().equals(assistant.getId())));
        assertEquals(1, userCommonService.getFuzzByRoleType(teacherType, "助教" + tag).size());
        assertTrue(userCommonService.getUserInfoByTypeName(teacherType).stream().anyMatch(d -> d.getId().equals(teacher.getId())));
        // A head image is returned even before one has been set.
        assertNotNull(userCommonService.getUserInfoByTypeName(teacherType, "助教" + tag).get(0).getHeadImage());
        userService.modifyHeadImg(assistant.getId(), "http://img/a" + tag + ".png");
        assertEquals("http://img/a" + tag + ".png", userCommonService.getUserInfoByTypeName(teacherType, "助教" + tag).get(0).getHeadImage());
        assertEquals(login.getPermissions(), userCommonService.queryUserPermission(admin.getId()));

        // A role of SYSTEM type named by its label; getRolInfo lists the master role but not this
        // one.
        role(RoleType.SYSTEM.getLabel(), RoleType.SYSTEM);
        List<IdAndNameDto> roles = userCommonService.getRolInfo();
        assertTrue(roles.stream().anyMatch(r -> r.getId().equals(masterRole.getId())));
        assertFalse(roles.stream().anyMatch(r -> r.getName().equals(RoleType.SYSTEM.getLabel())));
    }

    @Test
    void operationLogIsWrittenAndSearchedByOperatorTypeAndDay() {
        // Writes one EXPORT_CLUE record with the admin as operator.
        opRecordService.addOpRecord(42L, OpRecordType.EXPORT_CLUE, "导出" + tag, new IdAndNameDto(admin.getId(), admin.getName()));
        SearchOpRecordReq search = new SearchOpRecordReq();
        // The admin's mobile goes into userName, and the record is still found by it.
        search.setUserName(admin.getMobile());
        search.setOpType(OpRecordType.EXPORT_CLUE.getType());
        // Start and end are the same instant, yet the record written just before is found, so the
        // range is not taken as that single millisecond.
        search.setStartTime(System.currentTimeMillis());
        search.setEndTime(search.getStartTime());
        List<SearchOpRecordResp> found = opRecordService.search(search, new PageDto());
        assertEquals(1, found.size());
        assertEquals("导出" + tag, found.get(0).getContent());
        assertEquals(OpRecordType.EXPORT_CLUE.getLabel(), found.get(0).getOpTypeStr());
        // Changing only the type to IMPORT_CLUE finds nothing.
        search.setOpType(OpRecordType.IMPORT_CLUE.getType());
        assertTrue(opRecordService.search(search, new PageDto()).isEmpty());
    }
}
