-- The database of the program, run by the start each time its context opens: every statement
-- creates only what is missing. The main database `wedo` is the one of the jdbc url (config.properties).
CREATE DATABASE IF NOT EXISTS business_school DEFAULT CHARACTER SET utf8mb4;

CREATE TABLE IF NOT EXISTS role (
    id BIGINT NOT NULL AUTO_INCREMENT,
    name VARCHAR(64) NOT NULL,
    PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS permission (
    id BIGINT NOT NULL AUTO_INCREMENT,
    name VARCHAR(128) NOT NULL,
    alias VARCHAR(64),
    display VARCHAR(64),
    tag VARCHAR(64),
    url VARCHAR(255),
    parent_id BIGINT NOT NULL DEFAULT 0,
    level INT NOT NULL DEFAULT 1,
    type INT NOT NULL DEFAULT 1,
    PRIMARY KEY (id),
    KEY idx_permission_parent (parent_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS role_permission (
    id BIGINT NOT NULL AUTO_INCREMENT,
    role_id BIGINT NOT NULL,
    permission_id BIGINT NOT NULL,
    PRIMARY KEY (id),
    KEY idx_role_permission_role (role_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS user_role (
    id BIGINT NOT NULL AUTO_INCREMENT,
    user_id BIGINT NOT NULL,
    role_id BIGINT NOT NULL,
    role_name VARCHAR(64),
    is_del INT NOT NULL DEFAULT 0,
    create_time DATETIME,
    update_time DATETIME,
    PRIMARY KEY (id),
    KEY idx_user_role_user (user_id),
    KEY idx_user_role_role (role_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- ext_id / ext_name: the application's role type (com.ixtavan.wedo.common.enums.RoleType
-- getType() / getName(), e.g. 8 / 'teacher') that a role carries.
CREATE TABLE IF NOT EXISTS role_ext (
    id BIGINT NOT NULL AUTO_INCREMENT,
    role_id BIGINT NOT NULL,
    ext_id INT NOT NULL,
    ext_name VARCHAR(64) NOT NULL,
    PRIMARY KEY (id),
    KEY idx_role_ext_role (role_id),
    KEY idx_role_ext_name (ext_name)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- Tables of the data-access packages (com.ixtavan.wedo.dal.*).
CREATE TABLE IF NOT EXISTS class (
  id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  apply_schedule_time DATETIME,
  class_type INT,
  code VARCHAR(128),
  count_limit INT,
  create_time DATETIME,
  default_room_id BIGINT,
  end_time DATETIME,
  name VARCHAR(128),
  remark VARCHAR(1024),
  start_time DATETIME,
  status INT,
  update_time DATETIME
);

CREATE TABLE IF NOT EXISTS class_course (
  id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  class_id BIGINT,
  course_id BIGINT,
  course_name VARCHAR(128)
);

CREATE TABLE IF NOT EXISTS class_course_detail (
  id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  class_id BIGINT,
  course_id BIGINT,
  course_name VARCHAR(128),
  end_time DATETIME,
  lesson_id BIGINT,
  lesson_status INT,
  number INT,
  start_time DATETIME,
  sub_type_id BIGINT,
  sub_type_name VARCHAR(128)
);

CREATE TABLE IF NOT EXISTS class_school (
  id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  class_id BIGINT,
  school_id BIGINT,
  school_name VARCHAR(128)
);

CREATE TABLE IF NOT EXISTS class_student_record (
  id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  class_id BIGINT,
  class_name VARCHAR(128),
  create_time DATETIME,
  creator_id BIGINT,
  creator_name VARCHAR(128),
  enroll_course_id BIGINT,
  lesson_count INT,
  student_id BIGINT,
  student_name VARCHAR(128),
  type INT
);

CREATE TABLE IF NOT EXISTS class_teacher_default (
  id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  class_id BIGINT,
  content TEXT,
  course_id BIGINT,
  course_name VARCHAR(128),
  create_time DATETIME,
  sub_type_id BIGINT,
  update_time DATETIME
);

CREATE TABLE IF NOT EXISTS course (
  id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  course_level INT,
  course_type INT,
  create_time DATETIME,
  creator_id BIGINT,
  creator_name VARCHAR(128),
  name VARCHAR(128),
  price BIGINT,
  status INT,
  subject_id BIGINT,
  tag_name VARCHAR(128),
  update_time DATETIME
);

CREATE TABLE IF NOT EXISTS course_detail (
  id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  amount INT,
  course_id BIGINT,
  course_type INT,
  price BIGINT DEFAULT 0,
  sub_type_id BIGINT,
  sub_type_name VARCHAR(128),
  subject_id BIGINT
);

CREATE TABLE IF NOT EXISTS course_sub_type (
  id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  create_time DATETIME,
  name VARCHAR(128),
  subject_id BIGINT,
  update_time DATETIME
);

CREATE TABLE IF NOT EXISTS subject (
  id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  code VARCHAR(128),
  create_time DATETIME,
  name VARCHAR(128),
  update_time DATETIME
);

CREATE TABLE IF NOT EXISTS enroll_course (
  id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  enroll_id BIGINT,
  course_id BIGINT,
  course_name VARCHAR(128),
  course_detail TEXT,
  subject_id BIGINT,
  subject_name VARCHAR(128),
  course_type INT,
  course_level INT,
  course_price BIGINT,
  discount_type INT,
  discount_money BIGINT,
  real_pay BIGINT,
  need_pay BIGINT,
  create_time DATETIME,
  update_time DATETIME,
  is_lock INT,
  lock_class_id BIGINT,
  is_refund INT
);

CREATE TABLE IF NOT EXISTS enroll_record (
  id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  channel_type INT,
  course_ids VARCHAR(1024),
  create_time DATETIME,
  creator_id BIGINT,
  enroll_time DATETIME,
  enroll_type INT,
  origin_price BIGINT,
  pay_type INT,
  real_price BIGINT,
  remark VARCHAR(1024),
  school_id BIGINT,
  status INT,
  student_id BIGINT,
  student_snapshot_id BIGINT,
  update_time DATETIME
);

CREATE TABLE IF NOT EXISTS enroll_refund_record (
  id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  audit_time DATETIME,
  channel_type INT,
  course_id BIGINT,
  course_name VARCHAR(128),
  create_time DATETIME,
  creator_id BIGINT,
  creator_name VARCHAR(128),
  enroll_course_id BIGINT,
  enroll_id BIGINT,
  mobile VARCHAR(32),
  pay_type INT,
  refund_lesson INT,
  refund_money BIGINT,
  school_id BIGINT,
  school_name VARCHAR(128),
  status INT,
  student_id BIGINT,
  student_name VARCHAR(128)
);

CREATE TABLE IF NOT EXISTS enroll_student_lesson (
  id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  class_course_detail_id BIGINT,
  class_id BIGINT,
  class_name VARCHAR(128),
  consum_price BIGINT,
  course_id BIGINT,
  course_name VARCHAR(128),
  enroll_id BIGINT,
  join_time DATETIME,
  join_type INT,
  number INT,
  origin_consum_price BIGINT,
  status INT,
  student_id BIGINT,
  student_name VARCHAR(128),
  sub_type_id BIGINT,
  sub_type_name VARCHAR(128)
);

CREATE TABLE IF NOT EXISTS audit_receiver_record (
  id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  user_id BIGINT,
  user_role INT
);

CREATE TABLE IF NOT EXISTS audit_record (
  id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  adviser_id BIGINT,
  apply_id BIGINT,
  apply_remarks VARCHAR(1024),
  apply_time DATETIME,
  apply_type INT,
  audit_id BIGINT,
  audit_remarks VARCHAR(1024),
  audit_time DATETIME,
  content TEXT,
  create_time DATETIME,
  status INT,
  target_id BIGINT,
  update_time DATETIME
);

CREATE TABLE IF NOT EXISTS message_info (
  id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  biz_key VARCHAR(128),
  biz_type INT,
  content TEXT,
  create_time DATETIME,
  sender_uid BIGINT,
  sender_uname VARCHAR(128),
  status INT,
  type VARCHAR(32),
  type_name VARCHAR(64)
);

CREATE TABLE IF NOT EXISTS message_receive (
  id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  create_time DATETIME,
  message_info_id BIGINT,
  read_status INT,
  receiver_uid BIGINT,
  status INT,
  type VARCHAR(32)
);

CREATE TABLE IF NOT EXISTS wechat_notice_info (
  id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY
);

CREATE TABLE IF NOT EXISTS wechat_notice_receive (
  id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  receiver_uid BIGINT,
  receiver_role INT,
  msg_type INT,
  read_status INT
);

CREATE TABLE IF NOT EXISTS enroll_course_comment (
  id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  assistant_comment TEXT,
  assistant_id BIGINT,
  course_arrange_comment TEXT,
  course_id BIGINT,
  course_name VARCHAR(128),
  create_time DATETIME,
  enroll_id BIGINT,
  focus_skill TEXT,
  number VARCHAR(64),
  proposal TEXT,
  satisifacation_degree INT,
  student_id BIGINT,
  student_name VARCHAR(128),
  update_time DATETIME
);

CREATE TABLE IF NOT EXISTS lesson_comment (
  id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  assingment_content TEXT,
  content TEXT,
  create_time DATETIME,
  creator_id BIGINT,
  last_assingment_content TEXT,
  lesson_id BIGINT,
  status INT,
  update_time DATETIME
);

CREATE TABLE IF NOT EXISTS student_signin (
  id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  leave_time DATETIME,
  signin_date DATE,
  signin_time DATETIME,
  student_id BIGINT,
  user_id BIGINT
);

CREATE TABLE IF NOT EXISTS student_teacher_comment (
  id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  comment TEXT,
  comment_id BIGINT,
  sub_type_id BIGINT,
  sub_type_name VARCHAR(128),
  teacher_id BIGINT,
  teacher_name VARCHAR(128)
);

CREATE TABLE IF NOT EXISTS teacher_student_comment (
  id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  comment TEXT,
  create_time DATETIME,
  lesson_id BIGINT,
  student_id BIGINT,
  teacher_id BIGINT,
  update_time DATETIME
);

CREATE TABLE IF NOT EXISTS user_signin (
  id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  signin_time DATETIME,
  storage_ids VARCHAR(512),
  user_id BIGINT
);

CREATE TABLE IF NOT EXISTS op_record (
  id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  content TEXT,
  create_time DATETIME,
  dest BIGINT,
  op_type INT,
  user_id BIGINT,
  user_name VARCHAR(128)
);

CREATE TABLE IF NOT EXISTS consum_task_log (
  id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  end_time DATETIME,
  execute_count INT,
  execute_time DATETIME,
  remark VARCHAR(1024),
  start_time DATETIME,
  status INT,
  uniq_key VARCHAR(64),
  update_time DATETIME
);

CREATE TABLE IF NOT EXISTS lesson_consum_record (
  id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  class_id BIGINT,
  consum_price BIGINT,
  course_id BIGINT,
  create_time DATETIME,
  ext_id BIGINT,
  lesson_id BIGINT,
  sub_type_id BIGINT,
  user_id BIGINT,
  user_role INT
);

CREATE TABLE IF NOT EXISTS org_class_lesson (
  id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  class_id BIGINT,
  course_id BIGINT,
  create_time DATETIME,
  del_status INT,
  duration BIGINT,
  end_time DATETIME,
  number INT,
  room_id BIGINT,
  start_time DATETIME,
  status INT,
  sub_type_id BIGINT,
  subject_id BIGINT,
  update_time DATETIME
);

CREATE TABLE IF NOT EXISTS org_lesson_conflict (
  id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  class_id BIGINT,
  del_status INT,
  end_time DATETIME,
  lesson_id BIGINT,
  room_id BIGINT,
  start_time DATETIME,
  teacher_id BIGINT
);

CREATE TABLE IF NOT EXISTS org_teacher_lesson (
  id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  class_id BIGINT,
  course_id BIGINT,
  create_time DATETIME,
  end_time DATETIME,
  lesson_id BIGINT,
  start_time DATETIME,
  sub_type_id BIGINT,
  teacher_id BIGINT,
  teacher_name VARCHAR(128)
);

CREATE TABLE IF NOT EXISTS teacher_lesson_daily_report (
  id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  time VARCHAR(32),
  course_id BIGINT,
  course_name VARCHAR(128),
  course_level INT,
  course_level_str VARCHAR(255),
  lesson_count INT,
  valid_lesson_count INT,
  invalid_lesson_count INT,
  valid_hour BIGINT,
  teacher_id BIGINT,
  teacher_name VARCHAR(128),
  invalid_hour BIGINT,
  invalid_content TEXT
);

CREATE TABLE IF NOT EXISTS student (
  id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  name VARCHAR(128),
  relation_type INT,
  mobile VARCHAR(32),
  school_id BIGINT,
  channel_type INT,
  source_detail VARCHAR(255),
  agent VARCHAR(255),
  gender INT,
  subject_id BIGINT,
  purpose_country VARCHAR(255),
  study_school VARCHAR(255),
  grade VARCHAR(255),
  major VARCHAR(255),
  mail VARCHAR(255),
  qq VARCHAR(255),
  wechat VARCHAR(255),
  address VARCHAR(255),
  has_intermediary INT,
  intermediary_name VARCHAR(128),
  study_phase INT,
  consult_status INT,
  can_recommend INT,
  assistant_id BIGINT,
  contacts_name VARCHAR(128),
  contacts_relation_type INT,
  contacts_mobile VARCHAR(32),
  contacts_email VARCHAR(255),
  contacts2_name VARCHAR(128),
  contacts2_relation_type INT,
  contacts2_mobile VARCHAR(32),
  contacts2_email VARCHAR(255),
  take_exam INT,
  take_score FLOAT,
  remarks VARCHAR(1024),
  status INT,
  ocean_clue_type INT,
  avatar VARCHAR(512),
  creator_id BIGINT,
  create_time DATETIME,
  update_time DATETIME,
  clue_type INT,
  invalid_reason VARCHAR(255),
  is_del INT,
  is_fromtmk INT,
  adviser_id BIGINT,
  tmk_id BIGINT,
  petition_time DATETIME,
  adviser_allocate_time DATETIME,
  last_follow_time DATETIME,
  tmk_allocate_time DATETIME,
  has_deposite INT,
  deposite INT,
  weixin_open_id VARCHAR(64),
  pic VARCHAR(512),
  fans_type INT,
  transform_time DATETIME,
  browse_type INT,
  student_status INT,
  one_course_account VARCHAR(255),
  market_id BIGINT,
  data_status INT
);

CREATE TABLE IF NOT EXISTS enroll_student_snapshot (
  id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  student_id BIGINT,
  school_id BIGINT,
  channel_type INT,
  source_detail VARCHAR(255),
  agent VARCHAR(255),
  has_intermediary INT,
  intermediary_name VARCHAR(128),
  consult_status INT,
  assistant_id BIGINT,
  status INT,
  creator_id BIGINT,
  market_id BIGINT,
  clue_type INT,
  is_fromtmk INT,
  adviser_id BIGINT,
  tmk_id BIGINT,
  adviser_allocate_time DATETIME,
  last_follow_time DATETIME,
  tmk_allocate_time DATETIME
);

CREATE TABLE IF NOT EXISTS student_teach_effect (
  id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  student_id BIGINT,
  name VARCHAR(128),
  test_type INT,
  test_time DATETIME,
  total BIGINT,
  listening BIGINT,
  reading BIGINT,
  writing BIGINT,
  speaking BIGINT,
  create_time DATETIME,
  creator_id BIGINT,
  update_time DATETIME,
  is_del INT
);

CREATE TABLE IF NOT EXISTS student_comment (
  id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  audio_ids VARCHAR(1024),
  audio_url VARCHAR(512),
  content TEXT,
  create_time DATETIME,
  follow_type INT,
  is_del INT,
  is_milestone INT,
  is_send_wechat INT,
  storage_ids VARCHAR(1024),
  student_id BIGINT,
  talk_duration BIGINT,
  update_time DATETIME,
  user_id BIGINT
);

CREATE TABLE IF NOT EXISTS student_exam_plan (
  id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  content TEXT,
  create_time DATETIME,
  student_id BIGINT
);

CREATE TABLE IF NOT EXISTS student_feedback (
  id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  content TEXT,
  feedback_date DATE,
  feedback_type INT,
  is_del INT,
  learning_subtask_id BIGINT,
  learning_task_id BIGINT,
  score INT,
  storage_ids VARCHAR(1024),
  student_id BIGINT,
  update_time DATETIME,
  user_id BIGINT
);

CREATE TABLE IF NOT EXISTS student_learning_subtask (
  id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  content TEXT,
  create_time DATETIME,
  learning_task_id BIGINT,
  type INT,
  update_time DATETIME
);

CREATE TABLE IF NOT EXISTS student_learning_task (
  id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  create_time DATETIME,
  end_time DATETIME,
  is_del INT,
  start_time DATETIME,
  student_id BIGINT,
  task_date DATE,
  update_time DATETIME,
  user_id BIGINT
);

CREATE TABLE IF NOT EXISTS student_teach_effect_comment (
  id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  content TEXT,
  create_time DATETIME,
  creator_id BIGINT,
  effect_id BIGINT,
  status INT,
  student_id BIGINT,
  teacher_id BIGINT
);

CREATE TABLE IF NOT EXISTS student_teach_goal (
  id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  create_time DATETIME,
  creator_id BIGINT,
  is_assure INT,
  listening BIGINT,
  reading BIGINT,
  speaking BIGINT,
  student_id BIGINT,
  total BIGINT,
  update_time DATETIME,
  writing BIGINT
);

CREATE TABLE IF NOT EXISTS student_call (
  id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  student_id BIGINT,
  uniq_key VARCHAR(64),
  call_sid VARCHAR(64),
  source_mobile VARCHAR(32),
  target_mobile VARCHAR(32),
  customer_sernum VARCHAR(255),
  from_sernum VARCHAR(255),
  state INT,
  need_record INT,
  talk_duration BIGINT,
  audio_url VARCHAR(512),
  is_rl INT,
  alerting_duration BIGINT,
  bye_type INT,
  order_id VARCHAR(64),
  call_time DATETIME,
  create_time DATETIME,
  update_time DATETIME,
  creator_id BIGINT
);

CREATE TABLE IF NOT EXISTS student_call_comment (
  id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  call_id BIGINT,
  comment_id BIGINT
);

CREATE TABLE IF NOT EXISTS auto_alloc_clue (
  id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  alloc_time BIGINT,
  channel_type INT,
  create_time DATETIME,
  creator_id BIGINT,
  type INT,
  user_id BIGINT
);

CREATE TABLE IF NOT EXISTS back_log (
  id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  content TEXT,
  create_time DATETIME,
  creator_id BIGINT,
  creator_name VARCHAR(128),
  expire_time DATETIME,
  is_del INT,
  notice_time DATETIME,
  notice_type INT,
  origin INT,
  priority_type INT,
  status INT,
  title VARCHAR(128),
  type INT,
  update_time DATETIME,
  user_id BIGINT
);

CREATE TABLE IF NOT EXISTS back_log_user_list (
  id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  back_log_id BIGINT,
  type INT,
  user_id BIGINT,
  user_role INT,
  user_name VARCHAR(128)
);

CREATE TABLE IF NOT EXISTS room_detail (
  id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  capacity INT,
  create_time DATETIME,
  is_del INT,
  name VARCHAR(128),
  school_id BIGINT,
  status INT,
  update_time DATETIME
);

CREATE TABLE IF NOT EXISTS schedule_time (
  id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  create_time DATETIME,
  end_time VARCHAR(16),
  is_del INT,
  start_time VARCHAR(16),
  update_time DATETIME
);

CREATE TABLE IF NOT EXISTS school (
  id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  address VARCHAR(512),
  city VARCHAR(128),
  color VARCHAR(32),
  county VARCHAR(128),
  create_time DATETIME,
  is_del INT,
  name VARCHAR(128),
  province VARCHAR(128),
  update_time DATETIME
);

CREATE TABLE IF NOT EXISTS system_rule (
  id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  audit_system_rule TEXT,
  create_time DATETIME,
  crm_system_rule TEXT,
  update_time DATETIME
);

CREATE TABLE IF NOT EXISTS storage (
  id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  fid VARCHAR(128),
  mimetype VARCHAR(255),
  sn VARCHAR(128)
);
ALTER TABLE storage MODIFY mimetype VARCHAR(255);

CREATE TABLE IF NOT EXISTS upload_record (
  id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  error_file_url VARCHAR(512),
  fail_count INT,
  file_name VARCHAR(128),
  operator_id BIGINT,
  repeat_count INT,
  status INT,
  success_count INT,
  total_count INT,
  upload_type INT
);

CREATE TABLE IF NOT EXISTS teacher_typical_list (
  id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  content TEXT,
  create_time DATETIME,
  update_time DATETIME,
  user_id BIGINT
);

CREATE TABLE IF NOT EXISTS user (
  id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  create_time DATETIME,
  creator_id BIGINT,
  creator_name VARCHAR(128),
  is_display INT,
  mobile VARCHAR(32),
  name VARCHAR(128),
  password VARCHAR(255),
  phase_type INT,
  pic VARCHAR(512),
  school_id BIGINT,
  status INT,
  superVisor BIGINT,
  super_visor_name VARCHAR(128),
  update_time DATETIME,
  user_type BIGINT,
  weixin_open_id VARCHAR(64)
);

CREATE TABLE IF NOT EXISTS user_school (
  id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  school_id BIGINT,
  user_id BIGINT
);

CREATE TABLE IF NOT EXISTS authorization_info (
  id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  org_id INT,
  authorizer_app_id VARCHAR(64)
);

CREATE TABLE IF NOT EXISTS business_school.org_wechat_fans (
  id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  authorizer_app_id VARCHAR(64),
  city VARCHAR(128),
  country VARCHAR(128),
  create_time DATETIME,
  groug_id INT,
  head_img_url VARCHAR(512),
  is_del INT,
  language VARCHAR(32),
  last_communication_time DATETIME,
  nick VARCHAR(128),
  open_id VARCHAR(64),
  province VARCHAR(128),
  remark VARCHAR(255),
  sex INT,
  subscribe INT,
  subscribe_time DATETIME,
  update_time DATETIME
);

CREATE TABLE IF NOT EXISTS org_wechat_mobile (
  id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  create_time DATETIME,
  mobile VARCHAR(32),
  user_id BIGINT,
  user_role INT,
  weixin_open_id VARCHAR(64)
);

CREATE TABLE IF NOT EXISTS org_student_lesson (
  id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  lesson_id BIGINT,
  student_id BIGINT
);

CREATE TABLE IF NOT EXISTS org_lesson_sign (
  id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  lesson_id BIGINT,
  status INT
);
